/*
 * Drives account registration against a remote service: fetching an image verify code, checking
 * whether an email or phone account is already bound, checking a password, sending an SMS and
 * submitting the registration itself. Each public call stores its listener in a field and starts
 * an asynchronous load. The loader callback turns transport or parse failures into text through
 * ProtocolInfo.getErrInfo and server result codes through getErrorMessage, then reports to that
 * stored listener. getVerifyCode saves a cookie in the static mVerifyKey, and register sends it
 * back for email accounts, so an email registration expects getVerifyCode to have run first.
 */
package com.cyvolio.walkbox.protocol.register;

import com.cyvolio.walkbox.protocol.Protocol;
import com.cyvolio.walkbox.protocol.ProtocolInfo;
import com.cyvolio.walkbox.tools.DataLoader;
import com.cyvolio.walkbox.tools.JSONCommonParser;
import com.cyvolio.walkbox.tools.JSONLoader;
import com.cyvolio.walkbox.tools.JSONLoaderParser;
import com.cyvolio.walkbox.tools.URLLoader;
import com.cyvolio.walkbox.utils.Util;

import java.util.List;
import java.util.Map;

import java.net.HttpURLConnection;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterProtocol extends Protocol {
	private static final String TAG = "RegisterProtocol";
		
	private static final String HOST = "http://api2.i.cyvolio.com/";

	/**
	 * Callbacks read these fields when they fire, not when the request starts, so a second call of
	 * the same kind redirects the earlier request's result to the newer listener, and nulling a
	 * field drops pending results.
	 */
	private RegisterListener mRegisterListener;
	private GetVerifyCodeListener mGetVerifyCodeListener;
	private CheckBindListener mCheckBindListener;
	private CheckPwdListener mCheckPwdListener;
	private SendSmsListener mSendSmsListener;
	
	/**
	 * Static, so every RegisterProtocol instance shares the one value; it stays empty until a
	 * verify-code response carries set-cookie, and register sends it only when non-empty.
	 */
	private static String mVerifyKey = "";
	
	// 全局的errocode
    public static final int GLOBAL_SUCCESS = 0;                             // 操作成功
    /**
     * Codes 1 to 9 can come back from any request; the 1000s, 2000s, 3000s and 4000s groups are
     * the per-operation results, and getErrorMessage turns each into its text.
     */
    public static final int GLOBAL_NEED_PARAMETERS = 1;                    // 参数缺失
    public static final int GLOBAL_SERVICE_INVALID = 2;                    // 服务器异常, 无法查询对应服务
    public static final int GLOBAL_TIMES_OVER = 3;                         // 操作已超过IP次数限制
    public static final int GLOBAL_SERVICE_EXCEPTION  = 9;                  // 服务器异常
    
    // 检查注册帐号
    public static final int CHECK_BIND_IS_BOUND = 1001;                       // 邮箱地址或手机号码已绑定
    public static final int CHECK_BIND_EMAIL_OR_TEL_ERROR = 1002;             // 邮箱地址或手机号码不正确
    public static final int CHECK_BIND_PARAMETERS_ERROR = 1003;               // 参数错误

    // 检查密码
    public static final int CHECK_PASSWORD_TOO_SIMPLE = 2001;                 // 密码过于简单
    public static final int CHECK_PASSWORD_LENGTH_ERROR = 2002;               // 密码长度错误
    
    // 发送验证短信
    public static final int SEND_SMS_FAILED = 3001;                          // 激活短信发送失败
    public static final int SEND_SMS_TEL_ERROR = 3002;                        // 手机号码不正确
    public static final int SEND_SMS_PARAMETERS_ERROR = 3003;                 // 参数错误

    // 注册迅雷帐号
    public static final int REGISTER_EMAIL_OR_TEL_ERROR = 4001;               // 邮箱地址或手机号码不正确
    public static final int REGISTER_EMAIL_OR_TEL_BOUND = 4002;               // 邮箱地址或手机号码已绑定
    public static final int REGISTER_PASSWORD_TOO_SIMPLE = 4003;              // 密码过于简单
    public static final int REGISTER_PASSWORD_LENGTH_ERROR = 4004;            // 密码长度错误
    public static final int REGISTER_NICKNAME_ERROR = 4005;                   // 用户昵称不符合规范
    public static final int REGISTER_IMAGE_VERIFICATION_CODE_ERROR = 4006;    // 图片验证码不通过
    public static final int REGISTER_TEL_VERIFICATION_CODE_INVALID = 4007;    // 手机验证码已失效
    public static final int REGISTER_TEL_VERIFICATION_CODE_ERROR = 4008;      // 手机验证码不通过
    public static final int REGISTER_PARAMETERS_ERROR = 4009;                 // 参数错误或数据为空
    public static final int REGISTER_SEND_ACTIVATION_EMAIL_FAILED = 4010;    // 注册成功, 发送激活邮件失败
    
	public interface RegisterListener {
		public void onCompleted(int errorId, String errorMessage, RegisterProtocol protocol);
	}
	
	public interface GetVerifyCodeListener {
		public abstract void onCompleted(int errorId, byte[] verifyCodeData, RegisterProtocol protocol);
	}
	
	public interface CheckBindListener {
		public abstract void onCompleted(int errorId, String errorMessage, RegisterProtocol protocol);
	}
	
	public interface CheckPwdListener {
		public abstract void onCompleted(int errorId, String errorMessage, RegisterProtocol protocol);
	}
	
	public interface SendSmsListener {
		public abstract void onCompleted(int errorId, String errorMessage, RegisterProtocol protocol);
	}
	
	/**
	 * Parsed reply of register: mResult holds the server result code, and mUserNewNo is filled
	 * only when that code is GLOBAL_SUCCESS, otherwise it stays null.
	 */
	private class RegisterRtn {
		public int mResult;
		public String mUserNewNo;
	}
	
	/**
	 * Codes declared above map to fixed text; any other value, such as an HTTP status or a loader
	 * error, falls through to ProtocolInfo.getErrInfo.
	 */
	static public String getErrorMessage(int errorId) {
       
		String msg = "";
		switch(errorId) {
		case GLOBAL_SUCCESS:
			msg = "操作成功";
			break;
		case GLOBAL_NEED_PARAMETERS:
			msg = "参数缺失";
			break;
		case GLOBAL_SERVICE_INVALID:
			msg = "服务器异常, 无法查询对应服务";
			break;
		case GLOBAL_TIMES_OVER:
			msg = "操作已超过IP次数限制";
			break;
		case GLOBAL_SERVICE_EXCEPTION:
			msg = "服务器异常";
			break;
		case CHECK_BIND_IS_BOUND:
			msg = "邮箱地址或手机号码已绑定";
			break;
		case CHECK_BIND_EMAIL_OR_TEL_ERROR:
			msg = "邮箱地址或手机号码不正确";
			break;
		case CHECK_BIND_PARAMETERS_ERROR:
			msg = "参数错误";
			break;
		case CHECK_PASSWORD_TOO_SIMPLE:
			msg = "密码过于简单";
			break;
		case CHECK_PASSWORD_LENGTH_ERROR:
			msg = "密码长度错误";
			break;
		case SEND_SMS_FAILED:
			msg = "激活短信发送失败";
			break;
		case SEND_SMS_TEL_ERROR:
			msg = "手机号码不正确";
			break;
		case SEND_SMS_PARAMETERS_ERROR:
			msg = "参数错误";
			break;
		case REGISTER_EMAIL_OR_TEL_ERROR:
			msg = "邮箱地址或手机号码不正确";
			break;
		case REGISTER_EMAIL_OR_TEL_BOUND:
			msg = "邮箱地址或手机号码已绑定";
			break;
		case REGISTER_PASSWORD_TOO_SIMPLE:
			msg = "密码过于简单";
			break;
		case REGISTER_PASSWORD_LENGTH_ERROR:
			msg = "密码长度错误";
			break;
		case REGISTER_NICKNAME_ERROR:
			msg = "用户昵称不符合规范";
			break;
		case REGISTER_IMAGE_VERIFICATION_CODE_ERROR:
			msg = "图片验证码不通过";
			break;
		case REGISTER_TEL_VERIFICATION_CODE_INVALID:
			msg = "手机验证码已失效";
			break;
		case REGISTER_TEL_VERIFICATION_CODE_ERROR:
			msg = "手机验证码不通过";
			break;
		case REGISTER_PARAMETERS_ERROR:
			msg = "参数错误或数据为空";
			break;
		case REGISTER_SEND_ACTIVATION_EMAIL_FAILED:
			msg = "注册成功, 发送激活邮件失败";
			break;
		default:
			msg = ProtocolInfo.getErrInfo(errorId);
		}
		return msg;
	}
	
	public void getVerifyCode(GetVerifyCodeListener listener) {
		mGetVerifyCodeListener = listener;
		
		URLLoader urlLoader = new URLLoader();
		// Seconds since the epoch go into the cachetime parameter, so requests made in different
		// seconds never share a URL.
		long t = System.currentTimeMillis() / 1000;
		String  url="http://verify2.cyvolio.com/image?t=MEA&cachetime=" + Long.toString(t); 
		urlLoader.setUrl(url);
		
		urlLoader.setOnLoadHeaderCompletedListener(new URLLoader.OnLoadHeaderCompletedListener() {   
            @Override  
            public void onHeaderCompleted(Map<String,List<String>> hds) {
            	// Only the first set-cookie value is used; if the header is absent, mVerifyKey
            	// keeps whatever an earlier call stored.
            	List<String> keyList = hds.get("set-cookie");
            	if(keyList != null) {
            		String cookie = keyList.get(0);
            		// 只保留第一个分号前的 name=value 部分
            		int end = cookie.indexOf(';');
            		// Example: "k=abc; path=/" is stored as "k=abc", and a value without ';' is
            		// kept whole.
            		mVerifyKey = end != -1 ? cookie.substring(0, end) : cookie;
            		Util.log(TAG, "图片验证码cookie: " + mVerifyKey);
            	}
            }    
        });
		
		urlLoader.setOnLoadCompletedListener(new URLLoader.OnLoadCompletedListener() {
			@Override
			public void onCompleted(byte[] data, int retCode) {
				if(mGetVerifyCodeListener != null) {
					int errorId = retCode;
					// Only HTTP 200 becomes GLOBAL_SUCCESS (0); any other status, e.g. 404, is
					// passed on as the error id together with whatever bytes arrived.
					if(HttpURLConnection.HTTP_OK == retCode) {
						errorId = GLOBAL_SUCCESS;
					}
					mGetVerifyCodeListener.onCompleted(errorId, data, RegisterProtocol.this);
				}
				
			}
		});
		
		urlLoader.setOnLoadErrorListener(new URLLoader.OnLoadErrorListener() {
			@Override
			public void OnError(int error) {
				// Loader errors reach the listener with null image data, so callers must check
				// errorId before using the bytes.
				if(mGetVerifyCodeListener != null) {
					mGetVerifyCodeListener.onCompleted(error, null, RegisterProtocol.this);
				}
				
			}
		});
		
		// Starts the request; its outcome arrives only through the header, completion and error
		// listeners set above.
		urlLoader.loadByGet();
	}
	
	// type: 1邮箱 2手机
	public void checkBind(String email, CheckBindListener listener) {
		// The account counts as an email when it contains '@' (type=1), otherwise as a phone
		// number (type=2); a null account throws NullPointerException at indexOf.
		mCheckBindListener = listener;
		String url = "http://api2.i.cyvolio.com/register?m=checkBind&account=" + email;
		if(email.indexOf('@') != -1) {
			url += "&type=1";
		}else {
			url += "&type=2";// 使用手机号注册
		}
		
		// The callback casts data to Integer, so this parser must yield the reply's "result" value
		// as an Integer.
		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser((byte) 1, "result"));
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener(){

			@Override
			public void loadCompleted(int error, Object data,
					DataLoader loader) {
				if(mCheckBindListener != null) {
					String msg;
					// Error 0 means the reply loaded and parsed; the server code then replaces
					// error, so the listener sees 0 only for GLOBAL_SUCCESS, e.g. result 1001
					// arrives as error 1001 with the already-bound text.
					if(error == 0) {
						int errorId = (Integer)data;
						msg = getErrorMessage(errorId);
						error = errorId;
					}else {
						msg = ProtocolInfo.getErrInfo(error);
					}
					
					
					mCheckBindListener.onCompleted(error, msg, RegisterProtocol.this);
				}
			}
		});
	}
	
	public void checkPassword(String pwd, CheckPwdListener listener) {
		mCheckPwdListener = listener;
		// Only the doubly applied Util.md5 of the password goes into the URL.
		String url = HOST + "register?m=checkPassword&psw=" + Util.md5(Util.md5(pwd));
		
		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser((byte) 1, "result"));
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object data, DataLoader loader) {
				if(mCheckPwdListener != null) {
					String msg;
					// Same mapping as checkBind: a loaded reply yields the server code and its
					// text, a failed load yields the loader error and ProtocolInfo text.
					if(error == 0) {
						int errorId = (Integer)data;
						msg = getErrorMessage(errorId);
						error = errorId;
					}else {
						msg = ProtocolInfo.getErrInfo(error);
					}
					
					
					mCheckPwdListener.onCompleted(error, msg, RegisterProtocol.this);
				}
			}
		});
	}
	
	public void sendSms(String tel, SendSmsListener listener) {
		mSendSmsListener = listener;
		// The phone number is appended exactly as given.
		String url = HOST + "register?m=sendSms" + "&f=1003" + "&to=" + tel;
		
		JSONLoader jsonLoader = new JSONLoader(new JSONCommonParser((byte) 1, "result"));
		jsonLoader.loadURLByGet(url, null, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object data, DataLoader loader) {
				if(mSendSmsListener != null) {
					String msg;
					int errorId;
					if(error == 0) {
						errorId = (Integer)data;
						msg = getErrorMessage(errorId);
						error = errorId;
					}else {
						msg = ProtocolInfo.getErrInfo(error);
					}
					mSendSmsListener.onCompleted(error, msg, RegisterProtocol.this);
				}
			}
		});
	}
	
	public void register(String name, String pwd, String nickName, String verifyCode, RegisterListener listener) {
		mRegisterListener = listener;
		String url = HOST + "register";
		// For an email account the body also carries verifytype and, when getVerifyCode has stored
		// one, the image-code cookie; a phone account sends no cookie.
		String content = "m=new";
		String cookie = null;
		// type 1邮箱 2手机
		if(name.indexOf('@') != -1) {
			content += "&type=1&verifytype=MEA";
			if(mVerifyKey != null && !mVerifyKey.equals("")) {
				cookie = mVerifyKey;
			}
		}else {
			content += "&type=2";
		}
		// psw2 carries the strength score that generatePwdScore computes from the plain password,
		// next to the double-MD5 hash in psw.
		content += "&account=" + name 
				+ "&psw=" + Util.md5(Util.md5(pwd))
				+ "&psw2=" + generatePwdScore(pwd)
				+ "&nickname=" + nickName
				+ "&verifycode=" + verifyCode
				+ "&f=1003";
		Util.log(TAG, "register account: " + name);
		// RegisterPaser yields a RegisterRtn, or null together with its own error code when a
		// required JSON field is missing.
		JSONLoader jsonLoader = new JSONLoader(new RegisterPaser());
		jsonLoader.loadURLByPost(url,  cookie , content, new DataLoader.DataLoaderListener() {
			
			@Override
			public void loadCompleted(int error, Object data, DataLoader loader) {
				if(mRegisterListener != null) {
					String msg;
					// On success msg carries the new user number from usernewno rather than a
					// message, so listeners must read msg by errorId.
					if(error == 0) {
						RegisterRtn rtn = (RegisterRtn)data;
						error = rtn.mResult;
						if(error == GLOBAL_SUCCESS) {
							msg = rtn.mUserNewNo;
						}else {
							msg = getErrorMessage(error);
						}
					}else {
						msg = ProtocolInfo.getErrInfo(error);
					}
					mRegisterListener.onCompleted(error, msg, RegisterProtocol.this);
				}
			}
		});
	}
	
	/**
	 * Scores length, letter case, digits, symbols and their combinations, giving 5 for an empty
	 * string up to 100. Example "Abc12345!": length 9 gives 10, mixed case 20, five digits 20, one
	 * symbol 10, then bonuses 2+3+5, total 70.
	 */
	private int generatePwdScore(String pwd) {
		int score = 0;
		
		// 字符数
		int length = pwd.length();
		// Under 8 chars scores 5, 8 to 10 scores 10, longer scores 25.
		if(length < 8) {
			score +=5;
		}else if(length <= 10) {
			score +=10;
		}else {
			score +=25;
		}
		
		// 字母大小写
		boolean lowerFlag = false;
		boolean upperFlag = false;
		
		// 数字个数
		int digit = 0;
		
		// 符号个数
		int symbol = 0;
		
		// Anything outside ASCII a-z, A-Z and 0-9, including spaces and non-ASCII letters, counts
		// as a symbol.
		for(int i = 0; i < pwd.length(); i++) {
			if(pwd.charAt(i) >= 'a' && pwd.charAt(i) <= 'z') {
				lowerFlag = true;
			}else if(pwd.charAt(i) >= 'A' && pwd.charAt(i) <= 'Z') {
				upperFlag = true;
			}else if(pwd.charAt(i) >= '0' && pwd.charAt(i) <= '9') {
				digit++;
			}else {
				symbol++;
			}
		}
		
		if(!lowerFlag && !upperFlag) {
			Util.log(TAG, "没有字母");
		}else {
			if(lowerFlag && upperFlag) {
				Util.log(TAG, "大小写混合");
				score += 20;
			}else {
				Util.log(TAG, "全大（小）写");
				score += 10;
			}
		}
		
		if(digit == 0) {
			Util.log(TAG, "没有数字");
		}else {
			if(digit > 2) {
				Util.log(TAG, "大于2个数字");
				score += 20;
			}else {
				Util.log(TAG, "1或2个数字");
				score += 10;
			}
		}
		
		if(symbol == 0) {
			Util.log(TAG, "没有符号");
		}else {
			if(symbol > 1) {
				Util.log(TAG, "大于1个符号");
				score += 25;
			}else {
				Util.log(TAG, "1个符号");
				score += 10;
			}
		}
		
		// 字母+数字
		if((lowerFlag || upperFlag) && digit > 0) {
			Util.log(TAG, "字母和数字");
			score += 2;
		}
		
		// 字母+数字+符号
		if((lowerFlag || upperFlag) && digit > 0 && symbol > 0) {
			Util.log(TAG, "字母、数字和符号");
			score += 3;
		}
		
		// 大小字母+数字+符号
		if(lowerFlag && upperFlag && digit > 0 && symbol > 0) {
			Util.log(TAG, "大小写字母、数字和符号");
			score += 5;
		}
		
		Util.log(TAG, "密码强度: " + score);
		return score;
	}
	
	/**
	 * parse fills mRtn and mError, which getResult and getError then return; mError stays 0 unless
	 * parsing throws.
	 */
	private class RegisterPaser extends JSONLoaderParser {
		private static final String TAG = "RegisterPaser";
		private RegisterRtn mRtn;
		private int mError;
		
		@Override
		public Object getResult() {
			return mRtn;
		}

		@Override
		public int getError() {
			return mError;
		}

		@Override
		public void parse(JSONObject json) {
			try {
				mRtn = new RegisterRtn();
				// getInt and getString throw when the field is absent, so a missing result, or a
				// missing usernewno on success, lands in the catch.
				mRtn.mResult = json.getInt("result");
				
				if(mRtn.mResult == GLOBAL_SUCCESS) {
					mRtn.mUserNewNo = json.getString("usernewno");
				}
			} catch (JSONException e) {
				Util.log(TAG, "JSONException");
				// Clearing mRtn here means a failed parse never hands the register callback a
				// half-filled RegisterRtn.
				mError = 200000005;
				mRtn = null;
			}
		}
		
	}
}
