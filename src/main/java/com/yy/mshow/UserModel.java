/*
 * Holds a user's login details in public fields whose names match the JSON keys Gson reads, as
 * ScanCodeActivity does from stored preferences. Setters fill the login fields. setHash computes
 * an HMAC-SHA1 hex signature from the current time and the passcode, then stores it in hash and
 * returns it.
 */
package com.yy.mshow;

import org.apache.commons.codec.digest.HmacUtils;

public class UserModel {

    public String user_name;
    public String user_id;
    public String user_type;
    public String passcode;
    public String token;
    public String sid;
    /**
     * Seconds since the epoch, as set by setTime.
     */
    public Long time;
    public String hash;

    public String getUser_name() {
        return user_name;
    }
    public String getPasscode() {
        return passcode;
    }

    public String getToken() {
        return token;
    }

    public String getHash() { return hash; }

    public String getUser_id() { return user_id; }

    public String getSid() { return sid; }

    public Long getTime() { return time; }

    public String getUser_type() { return user_type; }

    public void setUsername(String username){
        this.user_name = username;
    }

    public void setPassword(String passcode){
        this.passcode = passcode;
    }

    public void setTime(){
        this.time = System.currentTimeMillis() / 1000;
    }

    public void setUser_id(String uid) { this.user_id = uid; }

    public void setSid(String sid) { this.sid = sid; }
    public void setUser_type() { this.user_type = "YY"; }
    public void settoken(String token){
        this.token = token;
    }
    public String setHash(int tokeType){
        // setHash takes its own timestamp instead of the time field, so the signed time can differ
        // from time by the gap between the two calls.
        Long tsLong = System.currentTimeMillis() / 1000;
        String time = tsLong.toString();
        String passcode = getPasscode();
        // With time "100" and passcode "p", type 1 signs "100p" and any other type signs
        // "YYp100p".
        if( tokeType == 1) {
            String string_to_sign = time + passcode;
            String hash = HmacUtils.hmacSha1Hex("YOUR_HMAC_KEY", string_to_sign);
            this.hash = hash;
            return hash;
        }else{
            String string_to_sign = "YY" + passcode + time + passcode;
            String hash = HmacUtils.hmacSha1Hex("YOUR_HMAC_KEY", string_to_sign);
            this.hash = hash;
            return hash;
        }
    }
}
