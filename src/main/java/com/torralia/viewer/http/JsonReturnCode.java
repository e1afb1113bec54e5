/*
 * Names the numeric ret_code values the server returns in JSON replies, so callers can compare a
 * reply's code with a named constant.
 */
package com.torralia.viewer.http;

/**
 * Only 1000 means success; every other code names a specific failure or state reported by the
 * server.
 */
public class JsonReturnCode {
	//"ret_code": 1000
	public final static int code_succ = 1000;
    //"ret_code": 1001 invalid command
	public final static int code_invaid = 1001;
    //"ret_code": 1002 service internal error
	public final static int code_fail = 1002;
    //"ret_code": 1003 not login
	public final static int not_login = 1003;
    //"ret_code": 1004 db operation error 
	public final static int nothing = 1004;
    //"ret_code": 1005 account not exist
	public final static int account_nothing = 1005;
    //"ret_code": 1006 mail already exist 
	public final static int account_exist = 1006;
    //"ret_code": 1007 active url expired
	public final static int url_expired = 1007;
    //"ret_code": 1008 active url used
	public final static int url_userd = 1008;
    //"ret_code": 1009 time stamp start many than time stamp stop
	public final static int ts_nochange = 1009;
	 //"ret_code": 1010 share used 
	public final static int delete_userd = 1010;
	//"ret_code": 1011 not authority
	public final static int not_authority = 1011;
	//"ret_code": 1020 username not exist
	public final static int not_username = 1020;
	//"ret_code": 1027 single cid info, 1021 cid info not exist
	public final static int singlecidinfo = 1027;
	/**
	 * Carries 1021, the cid-info-not-found code described in the comment shared with 1027.
	 */
	public final static int not_cidinfo = 1021;
	//"ret_code": 1030 user already signed the group
	public final static int already_signed = 1030;
	//"ret_code": 1050 cid number over than limit
	public final static int cid_num_invalid = 1050;
}
