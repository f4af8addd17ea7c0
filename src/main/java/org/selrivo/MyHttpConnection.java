/*
 * Sends the app's API calls and file uploads over HTTP, and builds the server URLs for portraits,
 * photos, media and video thumbnails. A caller sets a request type code, parameters and a Handler;
 * getRequestUrl turns the code into an endpoint under server_api_url, and get, getWithHeader or
 * post send the request through one static AsyncHttpClient. Under post, the four upload codes go
 * to HttpFileUpload instead, which builds a multipart body from the param1 to param4 fields. Each
 * completion of a request, and each local error that post or HttpFileUpload detects, goes to
 * gotoHandler, which packs type, state, content and relIdx into a Bundle for the caller's Handler.
 * The static helpers at the end only concatenate strings and need no instance state.
 */
package org.selrivo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.http.Header;

/**
 * Each request method stores its type and handler in instance fields that the async callbacks read
 * later, so starting a second request on the same instance before the first answers makes the
 * first reply carry the second request's type and handler.
 */
public class MyHttpConnection {
	/**
	 * Request type codes, passed in as _type and sent back in the reply Bundle under "type" so a
	 * handler can tell replies apart.
	 */
	public static final int loginUser = 1;					//客户端 登录
	public static final int sendSMS = 2;					//客户端 发送短信验证码
	public static final int registerUser = 3;				//客户端 注册
	public static final int findUserPass = 4;				//客户端 找回密码
	public static final int resetUserPass = 5;				//客户端 重置密码
	public static final int getLastNewsList = 6;			//客户端 获取最新新信息列表
	public static final int getMsgFriendList = 7;			//客户端 获取好友列表
	public static final int uploadMsgFile = 8;				//客户端 上传图片语音
	public static final int sendMsgFriend = 9;				//客户端 发送好友消息
	public static final int setProtectFriend = 10;			//客户端 设置好友保密
	public static final int getFriendMsgInfo = 11;			//客户端 获取好友消息
	public static final int getMsgGroupList = 12;			//客户端 获取群组列表
	public static final int sendMsgGroup = 13;				//客户端 发送群消息
	public static final int uploadVideoThumb = 15;			//客户端 上传视频缩略图
	public static final int getGroupMsgInfo = 16;			//客户端 获取群消息
	public static final int getPlatformMsgInfo = 17;		//客户端 获取平台消息
	public static final int getGroupInfo = 18;				//客户端 获取群组信息
	public static final int setFriendChatNoAll = 19;		//客户端 设置好友消息完全免打扰
	public static final int getFriendInfo = 20;				//客户端 获取好友信息
	public static final int setFriendComment  = 21;			//客户端 设置好友别名
	public static final int setFriendChatNoTake  = 22;		//客户端 设置好友消息免打扰
	public static final int setGroupChatNoTake = 23;		//客户端 设置群组消息免打扰
	public static final int setGroupChatNoAll = 24;			//客户端 设置群组消息完全免打扰
	public static final int setGroupComment = 25;			//客户端 设置群组别名
	public static final int getFriendList = 26;				//客户端 获取好友列表
	public static final int getGroupContactList = 27;		//客户端 获取群组关联联系人
	public static final int makeGroup = 28;					//客户端 创建讨论组
	public static final int getGroupMember = 29;			//客户端 获取群成员
	public static final int addGroupUser = 30;				//客户端 发出群成员邀请
	public static final int delGroupUser = 31;				//客户端 将群成员踢出
	public static final int deleteGroupContact = 32;		//客户端 删除群组关联联系人
	public static final int addGroupToContact = 33;			//客户端 添加群聊到通讯录
	public static final int getMsgPlatformList = 34;		//客户端 获取平台列表
	public static final int getMenuList = 35;				//客户端 获取菜单列表
	public static final int getNewsInfo = 36;				//客户端 获取平台资讯信息
	public static final int sendMsgPlatform = 37;			//客户端 发送平台消息
	public static final int setPlatformChatNoTake  = 38;	//客户端 设置平台消息免打扰
	public static final int setPlatformChatNoAll  = 39;		//客户端 设置平台消息完全免打扰
	public static final int setUserInfo = 40;				//客户端 修改名片
	public static final int uploadUserImage = 41;			//客户端 上传用户头像
	public static final int getUserAddressList = 42;		//客户端 获取用户地址列表
	public static final int addUserAddress = 43;			//客户端 添加用户地址信息
	public static final int editUserAddress = 44;			//客户端 修改用户地址信息
	public static final int setUserAddressDefault = 45;		//客户端 设置用户默认地址信息
	public static final int deleteUserAddress = 46;			//客户端 删除用户地址信息
	public static final int checkVersion = 47;				//客户端 获取最新版本
	public static final int changeUserPhone = 48;			//客户端 更改手机号码
	public static final int getHelpList = 49;				//客户端 获取帮助信息
	public static final int sendFeedback = 50;				//客户端 发送反馈信息
	public static final int logoutUser = 51;				//客户端 注销用户
	public static final int logoutUser2 = 52;				//客户端 退出登录
	public static final int getMsgFriendListMore = 53;		//客户端 读取更多好友消息
	public static final int getMsgGroupListMore = 54;		//客户端 读取更多群组消息
	public static final int getMsgPlatformListMore = 55;	//客户端 读取更多平台消息
	public static final int getNewsInfo2 = 56;				//客户端 获取资讯新闻信息
	public static final int setPhoneHidden = 57;			//客户端 更改电话隐藏
	public static final int uploadGroupIcon = 58;			//客户端 上传群组头像
	public static final int outGroup = 59;					//客户端 更新群组状态
	public static final int dissolveGroup = 60;				//客户端 解散群组
	public static final int setBlockFriend = 61;			//客户端 将好友放入黑名单
	public static final int checkBlockFriend = 62;			//客户端 检查好友是否被黑名单
	public static final int setUserReport = 63;				//客户端 用户举报

	/**
	 * getRequestUrl has no case for any of these values, so it returns an empty URL for them.
	 */
	public static final int UploadChatVideo = 14;			//客户端 上传聊天视频
	public static final int PasteRefresh = 500;				//刷新粘帖列表
	public static final int ShowActionMenu = 501;			//显示菜单
	public static final int CloseChatWindow = 502;			//关闭聊天窗口
	public static final int UploadChatVideoStart = 600;		//上传视频开始
	public static final int UploadChatVideoProgress = 601;	//上传视频进度
	public static final int UploadChatVideoCancel = 602;	//上传视频取消

	
	public static final String version = "1.4";	// 当前版本
	
	// 网络请求结果

	public static final int NET_RESULT_OK = 0;
	public static final int NET_RESULT_ERROR_SERVER = 1;
	public static final int NET_RESULT_ERROR_CONTENT = 2;
	
	
	/**
	 * One client is shared by every instance, on ports 80 and 443; post sets its timeout and user
	 * agent, so those settings also hold for any later get on it.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
	
	/**
	 * Only the value 1 turns on the Log.w output of URLs, params, request types and response
	 * bodies.
	 */
	public static int isDebug = 0;
	public static String file_cache_path = "";
	
	public static final String platformId = "41"; // 平台ID
	public static final String server_url = "http://www.shop-host.example:8080/";
	public static final String link_url = "http://www.shop-host.example/weixinpl/mshop/";
	public static final String wechat_url = "http://www.shop-host.example/weixinpl/common_shop/jiushop/forward.php";
	/**
	 * server_api_url is the prefix for every endpoint from getAbsoluteUrl, and server_resource_url
	 * is the prefix for all resource URL helpers below.
	 */
	public static final String server_base_url = "http://www.shop-host.example:8080/YAChatManage/";
	public static final String server_api_url = "http://www.shop-host.example:8080/YAChatManage/clientAPI/";
	public static final String server_resource_url = "http://www.shop-host.example:8080/YAChatManage/resources/";
	public static final String EMOJI_PATH = "images/large/";
	public static final String geocoder_url = "http://api.map.baidu.com/geocoder?output=json&key=YOUR_BAIDU_MAP_KEY&location=";
	
	/**
	 * Static, so the context from the most recent call on any instance is the one HttpFileUpload
	 * later reads secure preferences with.
	 */
	static Context mContext = null;
	Handler mHandler = null;
	int req_type = 0;
	int retryCount = 0;
	public boolean bRefresh = false;
	/**
	 * Upload inputs read by post for the four upload types: param1 is the file path, param2 the
	 * new file name or the group index, param3 the file type, and param4 the isGroup flag; they
	 * must be set before post is called.
	 */
	public String param1= "";
	public String param2= "";
	public String param3= "";
	public String param4= "";
	public String param5= "";
	/**
	 * Set only by the five-argument post and never cleared, so later replies from the same
	 * instance keep sending the last value.
	 */
	public String relIdx= "";
	
	/**
	 * Application object, cast from the context; HttpFileUpload reads the current user's index and
	 * token from it.
	 */
	static MyGlobal myglobal = null;
	RequestParams mParams = null;
	Header[] headers = null;
	MyHttpConnection mCon = null;

	long startTime;
	long endTime;
	
	/**
	 * Sends a GET with extra headers and passes the context to the library along with the request.
	 * Unlike post, it does not check for a null context, so a null one fails in
	 * getApplicationContext.
	 */
	public void getWithHeader(Context context, int _type, RequestParams params, Handler handler, Header[] _headers){
		mContext = context;
		req_type = _type;
		mHandler = handler;
		mParams = params;
		mCon = this;
		headers = _headers;
		// The application class must be MyGlobal, or this cast throws ClassCastException.
		myglobal = ((MyGlobal)mContext.getApplicationContext());
		String full_url = getRequestUrl(_type);
		if (isDebug == 1) Log.w("<HTTP>", "full_url(GET)" + full_url);
		client.get(mContext, full_url, headers, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
		        // Decodes the body with the platform default charset before handing it on as text.
		        String response = new String(responseBody);
				if (isDebug == 1) Log.w("<HTTP>", "req_type:" + req_type);
		        if (isDebug == 1) Log.w("<HTTP>", "response:" + response);
				gotoHandler(NET_RESULT_OK, response);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
				// Any failure, including a non-2xx status, becomes ERROR_SERVER with empty
				// content; the status code and the error are dropped.
				gotoHandler(NET_RESULT_ERROR_SERVER, "");
			}			
		});
	}
	
	/**
	 * Same flow as getWithHeader without extra headers, without passing the context to the
	 * library, and without the URL debug log.
	 */
	public void get(Context context, int _type, RequestParams params, Handler handler){
		mContext = context;
		req_type = _type;
		mHandler = handler;
		mParams = params;
		mCon = this;
		myglobal = ((MyGlobal)mContext.getApplicationContext());
		String full_url = getRequestUrl(_type);
		
		client.get(full_url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
		        String response = new String(responseBody);
				if (isDebug == 1) Log.w("<HTTP>", "req_type:" + req_type);
		        if (isDebug == 1) Log.w("<HTTP>", "response:" + response);
				gotoHandler(NET_RESULT_OK, response);
			}
			
			@Override
			public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {
				gotoHandler(NET_RESULT_ERROR_SERVER, "");
			}			
		});
	}
	
	/**
	 * Stores tmpIdx first so the reply Bundle carries it back under relIdx.
	 */
	public void post(Context context, int _type, RequestParams _params, Handler handler, String tmpIdx){
		relIdx = tmpIdx;
		post(context, _type, _params, handler);
	}

	/**
	 * A null _params is replaced by an empty RequestParams, so a request with no arguments still
	 * posts.
	 */
	public void post(Context context, int _type, RequestParams _params, Handler handler){
		mContext = context;
		req_type = _type;
		mHandler = handler;
		
		RequestParams params = null;
		if (_params == null) {
			params = new RequestParams();
		} else {
			params = _params;
		}
		
		mParams = params;
		mCon = this;
		// req_type and mHandler are assigned before this check, so the ERROR_CONTENT message sent
		// here at once still carries the request type.
		if (mContext == null) {
			gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		} else {
			myglobal = ((MyGlobal)mContext.getApplicationContext());
			String full_url = getRequestUrl(_type);
			// Upload codes ignore _params and read the param1 to param4 fields instead; for
			// example, uploadUserImage posts the file at param1 and returns here without using the
			// shared client.
			switch(_type) {
				case uploadMsgFile:
				case uploadVideoThumb:
				case uploadUserImage:
				case uploadGroupIcon:
					HttpFileUpload(full_url, param1, param2, param3, param4);
					return;
			}
	
			if (isDebug == 1) Log.w("<HTTP>", "full_url:" + full_url);
			
			if (isDebug == 1) {
				Log.w("<HTTP>", "post_params:" + params.toString());
			}
			
			// 30000 ms, set on the shared client, so it also applies to get requests made after
			// this.
			client.setTimeout(30000);
			client.setUserAgent("weisanyun");
			
			client.post(full_url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {

					gotoHandler(NET_RESULT_ERROR_SERVER, "");
				}

				@Override
				public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
			        String response = new String(responseBody);
					if (isDebug == 1) Log.w("<HTTP>", "req_type:" + req_type);
			        if (isDebug == 1) Log.w("<HTTP>", "response:" + response);
					gotoHandler(NET_RESULT_OK, response);
				}	
			});			
		}
	}

	// 请求类型对应的接口地址
	private static String getRequestUrl(int _type) {
		// The empty default stays for any code without a case, such as 14 or 500 to 602.
		String full_url = "";
		// Several codes share an endpoint: uploadVideoThumb with uploadMsgFile, addGroupUser with
		// delGroupUser, logoutUser2 with logoutUser, and getNewsInfo2 with getNewsInfo; only the
		// request params differ between them.
		switch(_type) {
			case loginUser:
				full_url = getAbsoluteUrl(1, "loginUser");
				break;
			case sendSMS:
				full_url = getAbsoluteUrl(1, "sendSMS");
				break;
			case registerUser:
				full_url = getAbsoluteUrl(1, "registerUser");
				break;
			case findUserPass:
				full_url = getAbsoluteUrl(1, "findUserPass");
				break;
			case resetUserPass:
				full_url = getAbsoluteUrl(1, "resetUserPass");
				break;
			case getLastNewsList:
				full_url = getAbsoluteUrl(1, "getLastNewsList");
				break;
			case getMsgFriendList:
				full_url = getAbsoluteUrl(1, "getMsgFriendList");
				break;
			case uploadMsgFile:
				full_url = getAbsoluteUrl(1, "uploadMsgFile");
				break;
			case sendMsgFriend:
				full_url = getAbsoluteUrl(1, "sendMsgFriend");
				break;
			case setProtectFriend:
				full_url = getAbsoluteUrl(1, "setProtectFriend");
				break;
			case getFriendMsgInfo:
				full_url = getAbsoluteUrl(1, "getFriendMsgInfo");
				break;
			case getMsgGroupList:
				full_url = getAbsoluteUrl(1, "getMsgGroupList");
				break;
			case sendMsgGroup:
				full_url = getAbsoluteUrl(1, "sendMsgGroup");
				break;
			// Same endpoint as uploadMsgFile, and HttpFileUpload adds the same four fields for
			// both codes.
			case uploadVideoThumb:
				full_url = getAbsoluteUrl(1, "uploadMsgFile");
				break;
			case getGroupMsgInfo:
				full_url = getAbsoluteUrl(1, "getGroupMsgInfo");
				break;
			case getPlatformMsgInfo:
				full_url = getAbsoluteUrl(1, "getPlatformMsgInfo");
				break;
			case getGroupInfo:
				full_url = getAbsoluteUrl(1, "getGroupInfo");
				break;
			case setFriendChatNoAll:
				full_url = getAbsoluteUrl(1, "setFriendChatNoAll");
				break;
			case getFriendInfo:
				full_url = getAbsoluteUrl(1, "getFriendInfo");
				break;
			case setFriendComment:
				full_url = getAbsoluteUrl(1, "setFriendComment");
				break;
			case setFriendChatNoTake:
				full_url = getAbsoluteUrl(1, "setFriendChatNoTake");
				break;
			case setGroupChatNoTake:
				full_url = getAbsoluteUrl(1, "setGroupChatNoTake");
				break;
			case setGroupChatNoAll:
				full_url = getAbsoluteUrl(1, "setGroupChatNoAll");
				break;
			case setGroupComment:
				full_url = getAbsoluteUrl(1, "setGroupComment");
				break;
			case getFriendList:
				full_url = getAbsoluteUrl(1, "getFriendList");
				break;
			case getGroupContactList:
				full_url = getAbsoluteUrl(1, "getGroupContactList");
				break;
			case makeGroup:
				full_url = getAbsoluteUrl(1, "makeGroup");
				break;
			case getGroupMember:
				full_url = getAbsoluteUrl(1, "getGroupMember");
				break;
			// Add and delete post to one endpoint, so only the params the caller supplies tell
			// them apart.
			case addGroupUser:
				full_url = getAbsoluteUrl(1, "addDelGroupUser");
				break;
			case delGroupUser:
				full_url = getAbsoluteUrl(1, "addDelGroupUser");
				break;
			case deleteGroupContact:
				full_url = getAbsoluteUrl(1, "deleteGroupContact");
				break;
			case addGroupToContact:
				full_url = getAbsoluteUrl(1, "addGroupToContact");
				break;
			case getMsgPlatformList:
				full_url = getAbsoluteUrl(1, "getMsgPlatformList");
				break;
			case getMenuList:
				full_url = getAbsoluteUrl(1, "getMenuList");
				break;
			case getNewsInfo:
				full_url = getAbsoluteUrl(1, "getNewsInfo");
				break;
			case sendMsgPlatform:
				full_url = getAbsoluteUrl(1, "sendMsgPlatform");
				break;
			case setPlatformChatNoTake:
				full_url = getAbsoluteUrl(1, "setPlatformChatNoTake");
				break;
			case setPlatformChatNoAll:
				full_url = getAbsoluteUrl(1, "setPlatformChatNoAll");
				break;
			case setUserInfo:
				full_url = getAbsoluteUrl(1, "setUserInfo");
				break;
			case uploadUserImage:
				full_url = getAbsoluteUrl(1, "uploadUserImage");
				break;
			case getUserAddressList:
				full_url = getAbsoluteUrl(1, "getUserAddressList");
				break;
			case addUserAddress:
				full_url = getAbsoluteUrl(1, "addUserAddress");
				break;
			case editUserAddress:
				full_url = getAbsoluteUrl(1, "editUserAddress");
				break;
			case setUserAddressDefault:
				full_url = getAbsoluteUrl(1, "setUserAddressDefault");
				break;
			case deleteUserAddress:
				full_url = getAbsoluteUrl(1, "deleteUserAddress");
				break;
			case checkVersion:
				full_url = getAbsoluteUrl(1, "checkVersion");
				break;
			case changeUserPhone:
				full_url = getAbsoluteUrl(1, "changeUserPhone");
				break;
			case getHelpList:
				full_url = getAbsoluteUrl(1, "getHelpList");
				break;
			case sendFeedback:
				full_url = getAbsoluteUrl(1, "sendFeedback");
				break;
			case logoutUser:
				full_url = getAbsoluteUrl(1, "logoutUser");
				break;
			case logoutUser2:
				full_url = getAbsoluteUrl(1, "logoutUser");
				break;
			case getMsgFriendListMore:
				full_url = getAbsoluteUrl(1, "getMsgFriendListMore");
				break;
			case getMsgGroupListMore:
				full_url = getAbsoluteUrl(1, "getMsgGroupListMore");
				break;
			case getMsgPlatformListMore:
				full_url = getAbsoluteUrl(1, "getMsgPlatformListMore");
				break;
			case getNewsInfo2:
				full_url = getAbsoluteUrl(1, "getNewsInfo");
				break;
			case setPhoneHidden:
				full_url = getAbsoluteUrl(1, "setPhoneHidden");
				break;
			case uploadGroupIcon:
				full_url = getAbsoluteUrl(1, "uploadGroupIcon");
				break;
			case outGroup:
				full_url = getAbsoluteUrl(1, "outGroup");
				break;
			case dissolveGroup:
				full_url = getAbsoluteUrl(1, "dissolveGroup");
				break;
			case setBlockFriend:
				full_url = getAbsoluteUrl(1, "setBlockFriend");
				break;
			case checkBlockFriend:
				full_url = getAbsoluteUrl(1, "checkBlockFriend");
				break;
			case setUserReport:
				full_url = getAbsoluteUrl(1, "setUserReport");
				break;
			default:
				break;
		}
		return full_url;
	}

	// 上传文件到服务器
	private void HttpFileUpload(String urlString, String filePath, String newFileName, String fileType, String isGroup) {
		// The path must be non-null, non-empty and pass MyUtil.checkAlreadyDowned; if not, the
		// handler gets ERROR_CONTENT and nothing is sent.
		if(filePath != null && !filePath.equals("") && MyUtil.checkAlreadyDowned(filePath)){
			File uploadFile = new File(filePath);
			RequestParams params = new RequestParams();

			try {
				FileInputStream mFileInputStream = new FileInputStream(uploadFile);
				// Putting an InputStream makes the library send a multipart body with the file
				// under the part name "file".
				params.put("file", mFileInputStream);
				
				// Each upload code gets its own fields. For uploadGroupIcon, param2 is sent as
				// groupIdx rather than as a file name, so param2 "123" sends groupIdx=123.
				if (req_type == uploadMsgFile || req_type == uploadVideoThumb) {
					params.put("fileName", newFileName);
					params.put("fileType", fileType);
					params.put("isGroup", isGroup);
					// myglobal.user must be non-null here and in the two branches below.
					params.put("actionIndex", myglobal.user.getUserIdx() + "");
				} else if (req_type == uploadUserImage) {
					params.put("userToken", myglobal.user.getUserToken());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
				} else if (req_type == uploadGroupIcon) {
					params.put("userToken", myglobal.user.getUserToken());
					params.put("installId", MyUtil.readSecurePrefer(mContext, "wsy_getui_cid"));
					params.put("groupIdx", newFileName);
				}
				
				// A new client for each upload, so the 30-second timeout set on the shared client
				// does not apply here and the user agent has to be set again.
				AsyncHttpClient upload_client = new AsyncHttpClient();
				upload_client.setUserAgent("weisanyun");
				upload_client.post(urlString, params, new AsyncHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] responseHeaders, byte[] responseBody, Throwable error) {

						gotoHandler(NET_RESULT_ERROR_SERVER, "");
					}

					@Override
					public void onSuccess(int statusCode, Header[] responseHeaders, byte[] responseBody) {
				        String response = new String(responseBody);
						if (isDebug == 1) Log.w("<HTTP>", "req_type:" + req_type);
				        if (isDebug == 1) Log.w("<HTTP>", "response:" + response);
						gotoHandler(NET_RESULT_OK, response);
					}			
				});
				AsyncHttpClient.silentCloseInputStream(mFileInputStream);
			} catch (FileNotFoundException e) {
				// The file can fail to open even after the path check passed; this reports that as
				// ERROR_CONTENT too.
				gotoHandler(NET_RESULT_ERROR_CONTENT, "");
			}
			
		}else{
			gotoHandler(NET_RESULT_ERROR_CONTENT, "");
		}
	}

	/**
	 * Only _type 1 gives a URL, server_api_url followed by relativeUrl; any other value returns an
	 * empty string.
	 */
	public static String getAbsoluteUrl(int _type ,String relativeUrl) {
		String full_url = "";
		if (_type == 1) {
			full_url = server_api_url + relativeUrl;
		}
		return full_url;
	}
	
	/**
	 * Files are bucketed by targetIdx % 1000: user 123456 maps to
	 * uploads/user/group456/user123456/photo.png. The ts value is filled in only when bRefresh is
	 * true, otherwise the query ends in an empty "ts="; width and height do not affect the URL.
	 */
	public static String getPortraitURL(long targetIdx, int isGroup, boolean bRefresh, int width, int height) {
		String full_url = "";
		// The value changes only when MyUtil.getTodayTimestamp changes, so a refreshed URL stays
		// the same for as long as that value does.
		long ts = MyUtil.getTodayTimestamp();
		
		if (isGroup == 0) { // 会员头像
			full_url = server_resource_url + "uploads/user/group" + (targetIdx % 1000) + "/user" + targetIdx + "/photo.png?ts=" + (bRefresh ? ts : "");
		} else { // 群组头像
			full_url = server_resource_url + "uploads/group" + (targetIdx % 1000) + "/group" + targetIdx + ".png?ts=" + (bRefresh ? ts : "");
		}
		return full_url;
	}
	
	/**
	 * Users get photo_raw.png instead of photo.png; the group branch builds the same URL as
	 * getPortraitURL.
	 */
	public static String getLargePortraitURL(long targetIdx, int isGroup, boolean bRefresh, int width, int height) {
		String full_url = "";
		long ts = MyUtil.getTodayTimestamp();
		
		if (isGroup == 0) { // 会员头像
			full_url = server_resource_url + "uploads/user/group" + (targetIdx % 1000) + "/user" + targetIdx + "/photo_raw.png?ts=" + (bRefresh ? ts : "");
		} else { // 群组头像
			full_url = server_resource_url + "uploads/group" + (targetIdx % 1000) + "/group" + targetIdx + ".png?ts=" + (bRefresh ? ts : "");
		}
		return full_url;
	}
	
	/**
	 * When both width and height are 0, the raw variant is used: "a/b.jpg" becomes
	 * server_resource_url + "a/b_raw.jpg". If getRawImagePath returns "", the result is the bare
	 * resource prefix; any nonzero size uses imgPath unchanged.
	 */
	public static String getPhotoURL(String imgPath, int width, int height) {
		
		String full_url = "";
		
		if (width == 0 && height == 0) {
			
			full_url = server_resource_url + getRawImagePath(imgPath);
		} else {
			
			full_url = server_resource_url + imgPath;
		}
		
		return full_url;
	}
	
	public static String getMediaURL(String mediaPath) {

		return server_resource_url + mediaPath;
	}

	/**
	 * Swaps the last extension for .jpg under the resource prefix: "v/clip.mp4" gives
	 * server_resource_url + "v/clip.jpg". width and height are not used.
	 */
	public static String getVideoThumbnailURL(String videoPath, int width, int height) {
		
		String full_url = "";
		
		if (videoPath != null && videoPath.trim().length() != 0) {
			
			int pos = videoPath.lastIndexOf(".");
			
			// pos < 1 covers both no dot (-1) and a name starting with a dot (0); both give "".
			if (pos < 1) {
				
				full_url = "";
			} else {
				
				full_url = server_resource_url;
				full_url += videoPath.substring(0, pos);
				full_url += ".jpg";
			}
		} else {
			full_url = "";
		}
		
		return full_url;
	}
	
	/**
	 * Inserts "_raw" before the last dot: "img/p.png" becomes "img/p_raw.png". A null or blank
	 * path, no dot, or a dot at index 0 gives "".
	 */
	public static String getRawImagePath(String img_path) {
		
		String full_url = "";
		
		if (img_path != null && img_path.trim().length() != 0) {
			
			int pos = img_path.lastIndexOf(".");
			
			if (pos < 1) {
				full_url = "";
			} else {
				full_url = img_path.substring(0, pos);
				full_url += "_raw";
				full_url += img_path.substring(pos);
			}
			
		} else {
			
			full_url = "";
		}
		
		return full_url;
	}
	
	/**
	 * Same swap as getVideoThumbnailURL but with no server prefix, so it maps a local path:
	 * "dir/v.mp4" gives "dir/v.jpg".
	 */
	public static String getLocalVideoThumbnail(String img_path) {
		
		String full_url = "";
		
		if (img_path != null && img_path.trim().length() != 0) {
			
			int pos = img_path.lastIndexOf(".");
			
			if (pos < 1) {
				full_url = "";
			} else {
				full_url = img_path.substring(0, pos);
				full_url += ".jpg";
			}
			
		} else {
			
			full_url = "";
		}
		
		return full_url;
	}

	/**
	 * With a null handler the result is dropped silently. Otherwise the Message is queued to the
	 * handler, so the receiver runs on the handler's thread whichever thread called this.
	 */
	private void gotoHandler(int state, String content) {
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("type", req_type);	
			b.putInt("state", state);
			b.putString("content", content);
			// relIdx starts as "", so the key is present with an empty value unless the
			// five-argument post set it to null.
			if (relIdx != null) {
				b.putString("relIdx", relIdx);
			}
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
}
