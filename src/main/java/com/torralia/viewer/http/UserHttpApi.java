/*
 * Builds JSON request bodies for account and cid operations by string concatenation. Each body is
 * posted, encrypted, through the inherited doRequest, and the method returns the server's
 * decrypted reply text or null. getInstance must run before any request because it sets the static
 * user_url and test_email patterns these methods format, and it rewrites them on every call.
 * Strings passed through escape cannot break the JSON with quotes or backslashes.
 */
package com.torralia.viewer.http;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.MessageFormat;

public class UserHttpApi extends HttpApi {

	private static UserHttpApi instance;

	public static UserHttpApi getInstance() {
		if (instance == null) {
			instance = new UserHttpApi();
		}
		// Assigned on every call, not only the first, so the patterns are set before any request
		// is made.
		user_url = "http://testweb.example/user/{0}";
		test_email = "http://member3.example/push/{0}/{1}/@testmail";
		return instance;
	}

	/**
	 * Pattern with {0} and {1} slots, filled by send_testEmail.
	 */
	static String test_email;

	/**
	 * HTML escaping is off, so characters such as <, > and = go into the JSON as themselves rather
	 * than as unicode escapes.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** A caller's text as the inside of a JSON string: quotes, backslashes and control characters escaped. */
	private static String escape(String text) {
		if (text == null)
			return null;
		// Gson wraps the text in quotes, so a"b becomes "a\"b"; removing the first and last
		// character leaves a\"b, ready to sit between the quotes already in the body.
		String json = GSON.toJson(text);
		return json.substring(1, json.length() - 1);
	}

	/**
	 * Always the language code "1", sent in the reg, retrieve and send_testEmail bodies.
	 */
	private String getLanguage() {
		 return "1";
	}

	public String reg(String email, String pwd, String cid, String userkey,
			int service) throws Exception
	{
		// service is written as a bare JSON number here, while login sends it as a quoted string.
		String content = "{\"account\":\"" + escape(email) + "\",\"password\":\"" + escape(pwd)
				+ "\",\"language\":\"" + getLanguage()
				+ "\",\"cid\":\"" + escape(cid)
				+ "\",\"userkey\":\"" + escape(userkey) + "\",\"service\":" + service
				+ "}";
		return doRequest(content, "reg");
	}
	
	/** 
	 * 如果需要发送验证邮件 调用时需要调用reg 添加cid （如果需要） 
	 * 如果需要登录用户 可以直接调用login方法
	 * **/
	public String login(String email, String pwd, String cid, int service)
			throws Exception {
		String content = "{\"account\":\"" + escape(email) + "\",\"password\":\"" + escape(pwd) +
				"\",\"cid\":\"" + escape(cid) + "\",\"service\":\""
				+ service +
				"\",\"appid\":\"" + "open_source" + "\"}";
		return doRequest(content, "login");
	}

	/**
	 * Uses the same loginthird action as loginWithOther, but third_symbol is fixed and service is
	 * a bare number.
	 */
	public String loginToTcl(String account, String token, String cid, int service) throws Exception{
		String content = "{\"account\":\"" + escape(account) + "\",\"token\":\"" + escape(token) +
				"\",\"third_symbol\":\"TCL" +
				"\",\"cid\":\"" + escape(cid) + "\",\"service\":" + service + "}";
		return doRequest(content, "loginthird");
	}
	
	public String logout(String sessionid) throws Exception {
		String content = "{\"sessionid\":\"" + escape(sessionid) + "\"}";
		return doRequest(content, "logout");
    }
    
    public String retrieve(String email) throws Exception {
    	String content = "{\"account\":\"" + escape(email) + "\",\"language\":\""
				+ getLanguage() + "\"}";
    	return doRequest(content, "retrieve");
	}
    
	public String synccid(String sessionid, String ts) throws Exception
	{
		String content = "{\"sessionid\":\"" + escape(sessionid) + "\",\"ts\":\"" + escape(ts)
				+ "\"}";
		return doRequest(content, "synccid");
	}

	public String addCid(String sessionid, String cid, String cuser,String pwd) throws Exception {
		String content = "{\"sessionid\":\"" + escape(sessionid) 
				+"\",\"cid\":\"" + escape(cid)
				+ "\",\"cpasswd\":\"" + escape(pwd) + "\",\"cuser\":\"" + escape(cuser) +"\"}";
		return doRequest(content, "cid_add");
	}

	public String cid_update(String sessionId, String cid, String cuser,String cpasswd) throws Exception {
		String content = "{\"sessionid\":\"" + escape(sessionId) + "\",\"cid\":\"" + escape(cid) 
				+ "\",\"cuser\":\"" + escape(cuser) + "\",\"cpasswd\":\"" + escape(cpasswd) + "\"}";
		return doRequest(content, "updatecid");
	}
	public String delCid(String cid,String sessionid) throws Exception {
		String content = "{\"sessionid\":\"" + escape(sessionid)
				+ "\",\"cid\":\"" + escape(cid) +"\"}";
		return doRequest(content, "cid_del");
	}
	
	public String checkProVersion(String sessionid) throws Exception
    {
    	String content = "{\"sessionid\":\"" + sessionid + "\"}";
        return doRequest(content, "isprouser");
	}

	public String send_testEmail( String receiver, String avscid) {
		String content = "{\"language\":\""
				+ getLanguage() 
				+ "\",\"receiver\":\"" + escape(receiver)
				+ "\"}";
		// The test_email pattern gets encrypt in {0} and avscid in {1}, and doRequest2 posts to
		// that full URL instead of the user_url pattern.
		return doRequest2(content, MessageFormat.format(test_email, "encrypt", avscid));
	}

	public String getCidByCode(String licensecode) throws Exception
    {
    	String content = "{\"licensecode\":\"" + licensecode + "\"}";
        return doRequest(content, "getcidbycode");
	}
	
	/**
	 * sex and service are sent as quoted strings, and appid is fixed to open_source, as in login.
	 */
	public String loginWithOther(String account, String token, String thirdSymbol, String nickName, int sex, String cid, int service) throws Exception{
		String content = "{\"account\":\"" + escape(account) + "\",\"token\":\"" + escape(token) +
                "\",\"third_symbol\":\"" + escape(thirdSymbol) + "\",\"nickname\":\"" + escape(nickName) + 
                "\",\"sex\":\"" + sex + 
                "\",\"cid\":\"" + escape(cid) + "\",\"service\":\"" 
                + service +
                "\",\"appid\":\"" + "open_source" + "\"}";
		return doRequest(content, "loginthird");
	}
}
