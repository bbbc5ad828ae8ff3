/*
 * Sends JSON POST requests over HTTPS to a fixed web-service base address and turns replies into
 * ReqResp results. The constructor installs a default TLS socket factory and a process-wide cookie
 * manager. CreateSession builds the login URL and runs ExecuteLogin, which on an OK reply stores
 * the session id and user id. Execute then reuses those fields: it builds the URL from the request
 * code and user id and adds ReqId and the session id as Crypto. Every call overwrites the shared
 * url and conn fields, so one instance handles one request at a time.
 */
package zenvavia.com.wargakita1.cloud;

import android.content.Context;

import zenvavia.com.wargakita1.data.Constant;
import zenvavia.com.wargakita1.data.ReqResp;
import zenvavia.com.wargakita1.utils.ALogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

public class Http {
    private Logger logger = null;
    private URL url;
    private Context ctx;

    /**
     * Base address; every request URL is this plus a script name and query.
     */
    private String sWebAddr = "https://server.example/nwargakita/wsfunc/";
    /**
     * Overwritten by each request; holds the most recent connection only.
     */
    private HttpsURLConnection conn = null;
    public String userid;
    public String email;
    public String pass;
    public  String sessionid;
    /**
     * Connect timeout in milliseconds; the read timeout below allows 60 seconds for the reply.
     */
    private static Integer TIMEOUT_VALUE = 14000;
    private static Integer TIMEOUT_VALUE_READ = 60000;

    /**
     * CookieHandler.setDefault is JVM-wide, so each new Http replaces the cookie manager and drops
     * cookies gathered by earlier instances.
     */
    public Http(Context context){
        ctx = context;
        if (logger == null) {
            logger = ALogger.getLogger(zenvavia.com.wargakita1.cloud.Http.class);
        }

        zenvavia.com.wargakita1.cloud.Http.InitSSLContext();
        // Keep cookies across requests
        CookieHandler.setDefault(new CookieManager());
    }

    //===========================================================================
    // Logs in with the given credentials; on success stores the session id and user id.
    //==========================================================================
    public ReqResp CreateSession(String sUserId,String sEmail,String sPassword) {
        email = sEmail;
        pass  = sPassword;
        userid = sUserId;

        // For user id 42 the URL becomes the base plus "ws_loginuser_v35.php?&userid=42"; email
        // and password travel in the JSON body, not the query.
        String murl = "ws_loginuser_v35.php?&" + "userid=" + sUserId;
        BuildURL(murl);

        return ExecuteLogin();
    }

    //===========================================================================
    // Prepares the URL for registering a new user.
    //==========================================================================
    public void CreateRegistration() {
        // Only sets the URL and user id; the request itself is sent elsewhere.
        String murl = "ws_register.php?&" +"userid=0";
        BuildURL(murl);
        userid = "0";   // 0 for register.
    }
    /**
     * On a malformed URL the url field keeps its previous value; callers here ignore the returned
     * flag.
     */
    private boolean BuildURL(String murl) {
        logger.info("BuildURL.murl='"+murl);
        try {
            String sFullUrl = sWebAddr + murl;
            this.url = new URL(sFullUrl);
            return true;
        }catch(MalformedURLException e) {
            e.printStackTrace();
            logger.info("BuildURL.Error="+e.toString());
            return false;
        }
    }

    /**
     * The script name comes from ReqCode, so a code "X" with user id 42 posts to
     * "X.php?&userid=42". sessionid is set only by a successful login or register, so earlier
     * calls send whatever it currently holds.
     */
    public ReqResp Execute(ReqResp rr){

        String svcmd = rr.ReqCode;
        String murl = svcmd + ".php?&" + "userid=" + this.userid;
        BuildURL(murl);
        rr.JsonAdd("ReqId", rr.ReqId);
        rr.JsonAdd("Crypto", this.sessionid);
        rr.JsonDone();

        // Keeps large payloads out of the log; only bodies under 4012 characters are logged in
        // full.
        if (rr.JsonData.length() < 4012) logger.info("JSON=" + rr.JsonData);
        else logger.info("JSON=<truncated>");

        try
        {
            logger.info("Execute...");

            conn = (HttpsURLConnection) this.url.openConnection();
            conn.setConnectTimeout(zenvavia.com.wargakita1.cloud.Http.TIMEOUT_VALUE);
            conn.setReadTimeout(TIMEOUT_VALUE_READ);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");


            conn.connect();
            logger.info("CONNECTED.");

            // Write json bytes into connection stream.
            if (!rr.JsonData.equals("EMPTY")) {
                String wjson = rr.JsonData;
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(wjson);
                writer.flush();
                writer.close();
            }

            Integer responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                String sresponse = ConvertResponseToString(conn.getInputStream());
                logger.info("response.body='" + sresponse + "'");
                // A body of 10 characters or fewer returns HTTP_BODY_NULL at once. A longer body
                // containing "Error" is marked ERROR but still goes to MsgProc, which may
                // overwrite RespCode.
                if ((sresponse.length()>10) && (!sresponse.contains("Error"))){
                    logger.info("response.body<OK>");
                }
                else {
                    logger.info("response.body.contains.Error.");
                    rr.RespCode = "ERROR";
                    if (sresponse.length() <= 10) {
                        logger.info("response.body<0>");
                        rr.ErrorMsg = "HTTP_BODY_NULL";
                        return rr;
                    }
                }

                MsgProc proc = new MsgProc(ctx,sresponse);
                proc.Process(rr);
                // An OK result returns here; ERROR and any other code fall through to the final
                // return with what MsgProc set.
                if (rr.RespCode.equals("OK")  == true) {
                    return rr;
                }
                else if (rr.RespCode.equals("ERROR")  == true) {
                    logger.info("rr.ErrorCode="+rr.ErrorCode);
                    if (rr.ErrorCode.equals("SESSION_ERROR") == true){
                        // SESSION_ERROR gets no special handling
                    }
                }
            } else {
                logger.info("HTTP.NOT_OK:" + responseCode.toString());
                rr.RespCode = "ERROR";
                rr.ErrorMsg = "HTTP_NOT_OK";
            }

        }
        catch (SocketTimeoutException e) {
            logger.info("HTTP.TIMED OUT: " + TIMEOUT_VALUE.toString() + " ms.");
            rr.RespCode = "ERROR";
            rr.ErrorMsg = "TIMED_OUT";
            return rr;

        } catch (Exception e) {
            logger.info("HTTP.ERROR.EXCEPTION="+e.toString());
            rr.RespCode = "ERROR";
            rr.ErrorMsg = "EXCEPTION";
        }

        return rr;
    }

    /**
     * rr starts as ERROR, so every path that never reaches MsgProc reports failure. Unlike
     * Execute, failures here are set in ErrorCode and ErrorMsg. Relies on url having been set by
     * CreateSession.
     */
    private ReqResp ExecuteLogin() {
        ReqResp rr = new ReqResp();
        rr.RespCode = "ERROR";
        rr.ReqCode = Constant.REQUEST_LOGIN;

        Random rand = new Random();
        // nextInt(200000) yields 0 to 199999, so rndNum is always six digits, 100000 to 299999.
        // Adding five UUID characters gives e.g. "154321" + "3f2a9" = "1543213f2a9".
        int rndNum = rand.nextInt(200000) + 100000;
        rr.ReqId = Integer.toString(rndNum);

        //Gen a uuid
        String uuid = java.util.UUID.randomUUID().toString();
        rr.ReqId = rr.ReqId + uuid.substring(0,5);
        logger.info("NEW.REQUESTID=" + rr.ReqId.toString());

        rr.JsonAdd("ReqId", rr.ReqId);
        rr.JsonAdd("Email", this.email);
        rr.JsonAdd("Password", this.pass);
        rr.JsonDone();
        // The login JSON holds the password, so its content is not logged
        logger.info("JSON=<hidden>");

        try
        {
            logger.info(">Executing Login...");

            conn = (HttpsURLConnection) this.url.openConnection();
            conn.setConnectTimeout(zenvavia.com.wargakita1.cloud.Http.TIMEOUT_VALUE);
            conn.setReadTimeout(TIMEOUT_VALUE_READ);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");


            conn.connect();
            logger.info(">Connected");

            // Write json bytes into connection stream.
            if (!rr.JsonData.equals("EMPTY")) {
                String wjson = rr.JsonData;
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(wjson);
                writer.flush();
                writer.close();
            }

            Integer responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                String sresponse = ConvertResponseToString(conn.getInputStream());
                logger.info(">response.body='" + sresponse + "'");
                if (sresponse.length()>10) {
                    MsgProc proc = new MsgProc(ctx,sresponse);
                    proc.Process(rr);
                    if (rr.RespCode.equals("OK")  == true) {
                        logger.info(">rr.RespCode=OK,SessionID=" + rr.SessionID + ",UserId=" + rr.Data1);
                        // These become the user id and Crypto value of every later Execute
                        // request.
                        sessionid = rr.SessionID;
                        userid = rr.Data1;
                    }
                    else{
                        logger.info(">rr.RespCode=ERROR,Code=" + rr.ErrorCode+",Msg="+rr.ErrorMsg);
                    }
                }
                else {
                    logger.info(">response.body<0>");
                    rr.RespCode = "ERROR";
                    rr.ErrorMsg = "HTTP_BODY_NULL";
                    return rr;
                }

            } else {
                logger.info(">HTTP.NOT_OK:" + responseCode.toString());
                rr.ErrorCode = "ERROR";
                rr.ErrorMsg = "HTTP_ERROR";
            }

        }
        catch (SocketTimeoutException e) {
            logger.info(">HTTP.TIMED OUT: " + TIMEOUT_VALUE.toString() + " ms.");
            rr.ErrorCode = "HTTP_TIMED_OUT";
            rr.ErrorMsg = "HTTP_TIMED_OUT";
            return rr;

        } catch (Exception e) {
            logger.info(">HTTP.ERROR.EXCEPTION="+e.toString());
            rr.ErrorCode = "ERROR_EXCEPTION";
            // A connection refusal is told apart from other failures only by matching the
            // exception's text.
            if (e.toString().contains("java.net.ConnectException")){
                rr.ErrorMsg = "NET_EXCEPTION";
            }
            else {
                rr.ErrorMsg = "HTTP_EXCEPTION";
            }
        }

        return rr;
    }

    /**
     * Same flow as ExecuteLogin, but the body also carries Name, ReqCode is left unset, and the
     * URL is the one CreateRegistration prepared. An OK reply likewise stores the session and user
     * id.
     */
    private ReqResp ExecuteRegister(String sName,String sEmail, String sPass) {
        ReqResp rr = new ReqResp();
        rr.RespCode = "ERROR";

        Random rand = new Random();
        int  rndNum = rand.nextInt(200000) + 100000;
        rr.ReqId = Integer.toString(rndNum);

        //Gen a uuid
        String uuid = java.util.UUID.randomUUID().toString();
        rr.ReqId = rr.ReqId + uuid.substring(0,5);
        logger.info("NEW.REQUESTID=" + rr.ReqId.toString());

        rr.JsonAdd("ReqId", rr.ReqId);
        rr.JsonAdd("Name", sName);
        rr.JsonAdd("Email", sEmail);
        rr.JsonAdd("Password", sPass);

        rr.JsonDone();

        try
        {
            logger.info(">Executing Register...");

            conn = (HttpsURLConnection) this.url.openConnection();
            conn.setConnectTimeout(zenvavia.com.wargakita1.cloud.Http.TIMEOUT_VALUE);
            conn.setReadTimeout(TIMEOUT_VALUE_READ);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("charset", "utf-8");


            conn.connect();
            logger.info(">Connected");

            if (!rr.JsonData.equals("EMPTY")) {
                String wjson = rr.JsonData;
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
                writer.write(wjson);
                writer.flush();
                writer.close();
            }

            Integer responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                String sresponse = this.ConvertResponseToString(conn.getInputStream());
                logger.info(">response.body='" + sresponse + "'");
                if (sresponse.length()>10) {
                    MsgProc proc = new MsgProc(ctx,sresponse);
                    proc.Process(rr);
                    if (rr.RespCode.equals("OK")  == true) {
                        logger.info(">rr.RespCode=OK,SessionID=" + rr.SessionID + ",UserId=" + rr.Data1);
                        this.sessionid = rr.SessionID;
                        this.userid = rr.Data1;
                    }
                    else{
                        logger.info(">rr.RespCode=ERROR,Code=" + rr.ErrorCode+",Msg="+rr.ErrorMsg);
                    }
                }
                else {
                    logger.info(">response.body<0>");
                    rr.RespCode = "ERROR";
                    rr.ErrorMsg = "HTTP_BODY_NULL";
                    return rr;
                }

            } else {
                logger.info(">HTTP.NOT_OK:" + responseCode.toString());
                rr.ErrorCode = "ERROR";
                rr.ErrorMsg          = "HTTP_ERROR";
            }

        }
        catch (SocketTimeoutException e) {
            logger.info(">HTTP.TIMED OUT: " + TIMEOUT_VALUE.toString() + " ms.");
            rr.ErrorCode = "ERROR";
            rr.ErrorMsg = "HTTP_TIMED_OUT";
            return rr;

        } catch (Exception e) {
            logger.info(">HTTP.ERROR.EXCEPTION="+e.toString());
            rr.ErrorCode = "ERROR";
            if (e.toString().contains("java.net.ConnectException")){
                rr.ErrorMsg = "NET_EXCEPTION";
            }
            else {
                rr.ErrorMsg = "HTTP_EXCEPTION";
            }
        }

        return rr;
    }


    /**
     * Reads line by line, appending "\n" after each. The first readLine is appended without a null
     * check, so an empty body yields "null\n" (5 characters), which the callers' length test of
     * more than 10 treats as empty. On failure the returned text starts "ConvertExceptionError: "
     * and is longer than 10 characters.
     */
    private String ConvertResponseToString(InputStream is) {
        String sresponse;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();

            String line = null;
            sb.append(reader.readLine() + "\n");

            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            is.close();
            sresponse = sb.toString();
            return sresponse;

        } catch (Exception e) {
            sresponse = "ConvertExceptionError: " + e.toString();
            try {
                is.close();
            } catch (Exception ce) {
                logger.info("ConvertResponseToString.close.Error=" + ce.toString());
            }
            return sresponse;
        }
    }

    /**
     * Builds a TLS context with default key and trust managers and makes it the default for every
     * HttpsURLConnection. Failures are only printed, leaving the previous default in place.
     */
    private static void InitSSLContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");

            // Default trust managers: server certificates are verified
            sc.init(null, null, new java.security.SecureRandom());

            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }
}
