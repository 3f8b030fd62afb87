/*
 * Runs the phone sign-in flow as a bound Android service, driven by a state machine in step().
 * Client calls store the phone or SMS code in fields and then fire an event. For send events,
 * step() changes state and starts an HTTP GET, and the parsed response is fed back through step()
 * as a success or failure event. Outcomes go to every registered Messenger as integer message
 * codes. Successful auth or free-account replies write the SIP username, password and trial flag
 * into shared preferences, which the auth request later reads back.
 */
package kz.dorvaro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import kz.dorvaro.activity.auth.sms.SmsAuthActivity;
import kz.dorvaro.db.DBHelper;
import kz.dorvaro.pb.R;
import kz.dorvaro.utils.HttpHelper;
import kz.dorvaro.utils.MD5;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthService extends Service {

    private static final String THIS_FILE = AuthService.class.getSimpleName();

    /**
     * Codes sent to clients as Message.what: 5–7 report the SMS-code request, 8–10 the auth
     * request and 11–13 the free-account request, each as success, network failure or rejection by
     * the server.
     */
    public final static int MSG_RESPONSE_SMS_CODE_SUCCESS = 5;

    public final static int MSG_RESPONSE_SMS_CODE_FAIL_NET = 6;

    public final static int MSG_RESPONSE_SMS_CODE_FAIL_INVALID_NUMBER = 7;

    public static final int MSG_RESPONSE_AUTH_SUCCESS = 8;

    public static final int MSG_RESPONSE_AUTH_FAIL_NET = 9;

    public static final int MSG_RESPONSE_AUTH_FAIL_INVALID_CODE = 10;

    public static final int MSG_RESPONSE_FREE_ACCOUNT_SUCCESS = 11;

    public static final int MSG_RESPONSE_FREE_ACCOUNT_FAIL_NET = 12;

    public static final int MSG_RESPONSE_FREE_ACCOUNT_FAIL_INVALID_HASH = 13;

    /**
     * JSON keys and the reply value checked by the parsers. A missing key makes getString throw
     * JSONException, which each parser treats as a network failure.
     */
    private static final String JSON_KEY_PHONE = "phone";

    private static final String JSON_KEY_RESULT = "result";

    private static final String JSON_VALUE_OK = "ok";

    private static final String JSON_KEY_SIP_ACC = "sip_account";

    private static final String JSON_KEY_SIP_PASS = "sip_password";

    /**
     * Base address read from resources in onCreate; every request URL starts with it, so no
     * request may be built before onCreate has run.
     */
    private String API_URL;

    /**
     * FINISH is reached only after a successful auth, and from then on step() ignores every event.
     * The free-account pair can be entered from any state because sendRequestForFreeSipAccount
     * sets the state directly.
     */
    public enum State {
        BEFORE_REQUEST_FOR_SMS_CODE, // Готов к приему запроса на получение СМС кода(конечное/начальное состояние)
        PENDING_REQUEST_FOR_SMS_CODE, // Отправлен запрос на СМС код, ожидаем ответ
        BEFORE_HAS_SMS_CODE, // Сможет или отпрвили смс с кодом авторизации либо новый номер введен
        PENDING_REQUEST_FOR_AUTH, // После ввода кода из СМС, происходит авторизация приложения
        BEFORE_REQUEST_FOR_FREE_SIP_ACCOUNT, // Гостевой доступ
        PENDING_REQUEST_FOR_FREE_SIP_ACCOUNT,
        FINISH
    }

    /**
     * Changed only inside step() and in sendRequestForFreeSipAccount; a freshly created service
     * starts ready for an SMS-code request.
     */
    private State state = State.BEFORE_REQUEST_FOR_SMS_CODE;

    /**
     * The SEND events, SKIP and NUMBER_CANCELED come from client calls, and the rest come from the
     * response parsers. REQUEST_FOR_SMS_CODE_FAIL_INVALID_HASH is the rejection event of the
     * free-account request, not of the SMS-code one.
     */
    public enum Event {
        SEND_REQUEST_FOR_SMS_CODE,
        SKIP_REQUEST_FOR_SMS_CODE,
        REQUEST_FOR_SMS_CODE_SUCCESS,
        REQUEST_FOR_SMS_CODE_FAIL_NET,
        REQUEST_FOR_SMS_CODE_FAIL_INVALID_NUMBER,
        NUMBER_CANCELED,
        SEND_REQUEST_FOR_AUTH,
        REQUEST_FOR_AUTH_SUCCESS,
        REQUEST_FOR_AUTH_FAIL_NET,
        REQUEST_FOR_AUTH_FAIL_INVALID_CODE,
        SEND_REQUEST_FOR_FREE_SIP_ACCOUNT,
        REQUEST_FOR_FREE_SIP_ACCOUNT_SUCCESS,
        REQUEST_FOR_FREE_SIP_ACCOUNT_FAIL_NET,
        REQUEST_FOR_SMS_CODE_FAIL_INVALID_HASH
    }

    /**
     * Format string whose single placeholder is filled with currentPhone when the SMS-code request
     * is sent.
     */
    private String urlRequestForSmsFormat;

    // Messenger для обратной связи с клиентом после неоднократных(не один раз) запросов через сервис
    private ArrayList<Messenger> clientMessengers = new ArrayList<Messenger>();

    // Телефон, введенный пользователем
    private String currentPhone = "";

    // Код, введенный пользователем из SMS
    private String currentSmsCode = "";

    /**
     * Phone echoed by the server in a successful SMS-code reply. sendRequestForAuth overwrites it
     * with the number stored in preferences before building its URL.
     */
    private String phoneFromResponse = "";

    /**
     * Opens DBHelper, which onDestroy releases again, and builds the URL bases that every later
     * request depends on.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DBHelper.init(getApplicationContext());
        Log.d(THIS_FILE, "Service onCreate");
        API_URL = getString(R.string.api_url);
        urlRequestForSmsFormat = API_URL + getString(R.string.action_for_sms_code_format);

    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(THIS_FILE, "Service onStartCommand");

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DBHelper.release();
        Log.d(THIS_FILE, "Service onDestroy");
    }

    /**
     * Duplicates are kept, so a Messenger registered twice gets every notification twice;
     * unregisterClient removes one occurrence per call.
     */
    public void registerClient(Messenger messenger) {
        Log.i(THIS_FILE, "register client:" + messenger.toString());
        clientMessengers.add(messenger);
    }

    public void unregisterClient(Messenger messenger) {
        Log.i(THIS_FILE, "unregister client:" + messenger.toString());
        clientMessengers.remove(messenger);
    }

    /**
     * Returns the field as is; it changes only in step() and sendRequestForFreeSipAccount.
     */
    public State getState() {
        return state;
    }

    /**
     * Переводит автомат в следующее состояние по событию
     *
     * @param e событие
     * @return true, если событие обработано в текущем состоянии
     */
    private boolean step(Event e) {
        // Each outer case is a state and each inner case an event accepted in it. Any other pair
        // is logged and leaves the state unchanged with res false. The state is set before the
        // request or notification call, so code reacting to that call already sees the new state.
        boolean res = false;

        switch (state) {
            case BEFORE_REQUEST_FOR_SMS_CODE:
                switch (e) {
                    case SEND_REQUEST_FOR_SMS_CODE:
                        res = true;
                        state = State.PENDING_REQUEST_FOR_SMS_CODE;
                        // State is already PENDING here, so a second SEND event during the request
                        // is rejected rather than starting another request.
                        sendRequestForSmsCode();
                        break;
                    // Moves straight to waiting for a code without any HTTP call.
                    case SKIP_REQUEST_FOR_SMS_CODE:
                        res = true;
                        state = State.BEFORE_HAS_SMS_CODE;
                        break;
                    default:
                        Log.e(THIS_FILE, "State: BEFORE_REQUEST_FOR_SMS_CODE, event:" + e);
                        // Не тот ивент
                        break;
                }
                break;
            // Both failure cases return to the start state so the client can submit a number
            // again.
            case PENDING_REQUEST_FOR_SMS_CODE:
                switch (e) {
                    case REQUEST_FOR_SMS_CODE_SUCCESS:
                        res = true;
                        state = State.BEFORE_HAS_SMS_CODE;
                        notifyClients(MSG_RESPONSE_SMS_CODE_SUCCESS);
                        break;
                    case REQUEST_FOR_SMS_CODE_FAIL_NET:
                        res = true;
                        state = State.BEFORE_REQUEST_FOR_SMS_CODE;
                        notifyClients(MSG_RESPONSE_SMS_CODE_FAIL_NET);
                        break;
                    case REQUEST_FOR_SMS_CODE_FAIL_INVALID_NUMBER:
                        res = true;
                        state = State.BEFORE_REQUEST_FOR_SMS_CODE;
                        notifyClients(MSG_RESPONSE_SMS_CODE_FAIL_INVALID_NUMBER);
                        break;
                    default: // Не тот ивент
                        Log.e(THIS_FILE, "State: PENDING_REQUEST_FOR_SMS_CODE, event:" + e);
                        break;
                }
                break;
            // Cancel returns to number entry. Auth failures land back here, so a code can be
            // re-entered without requesting a new SMS.
            case BEFORE_HAS_SMS_CODE:
                switch (e) {
                    case NUMBER_CANCELED:
                        res = true;
                        state = State.BEFORE_REQUEST_FOR_SMS_CODE;
                        break;
                    case SEND_REQUEST_FOR_AUTH:
                        res = true;
                        state = State.PENDING_REQUEST_FOR_AUTH;
                        sendRequestForAuth();
                        break;
                    default: // Не тот ивент
                        Log.e(THIS_FILE, "State: BEFORE_HAS_SMS_CODE, event:" + e);
                        break;
                }
                break;
            // Success is terminal: FINISH accepts no further events.
            case PENDING_REQUEST_FOR_AUTH:
                switch (e) {
                    case REQUEST_FOR_AUTH_SUCCESS:
                        res = true;
                        state = State.FINISH;
                        notifyClients(MSG_RESPONSE_AUTH_SUCCESS);
                        break;
                    case REQUEST_FOR_AUTH_FAIL_NET:
                        res = true;
                        state = State.BEFORE_HAS_SMS_CODE;
                        notifyClients(MSG_RESPONSE_AUTH_FAIL_NET);
                        break;
                    case REQUEST_FOR_AUTH_FAIL_INVALID_CODE:
                        res = true;
                        state = State.BEFORE_HAS_SMS_CODE;
                        notifyClients(MSG_RESPONSE_AUTH_FAIL_INVALID_CODE);
                        break;
                    default: // Не тот ивент
                        Log.e(THIS_FILE, "State: PENDING_REQUEST_FOR_AUTH, event:" + e);
                        break;
                }
                break;
            case BEFORE_REQUEST_FOR_FREE_SIP_ACCOUNT:
                switch (e) {
                    case SEND_REQUEST_FOR_FREE_SIP_ACCOUNT:
                        res = true;
                        state = State.PENDING_REQUEST_FOR_FREE_SIP_ACCOUNT;
                        sendRequestForFreeSipAccount();
                        break;
                    default: // Не тот ивент
                        Log.e(THIS_FILE, "State: BEFORE_REQUEST_FOR_FREE_SIP_ACCOUNT, event:" + e);
                        break;
                }
                break;
            // All three outcomes return to BEFORE_REQUEST_FOR_SMS_CODE, so the SMS flow can still
            // start from scratch after a guest request.
            case PENDING_REQUEST_FOR_FREE_SIP_ACCOUNT:
                switch (e) {
                    case REQUEST_FOR_FREE_SIP_ACCOUNT_SUCCESS:
                        res = true;
                        state = State.BEFORE_REQUEST_FOR_SMS_CODE;
                        notifyClients(MSG_RESPONSE_FREE_ACCOUNT_SUCCESS);
                        break;
                    case REQUEST_FOR_FREE_SIP_ACCOUNT_FAIL_NET:
                        res = true;
                        state = State.BEFORE_REQUEST_FOR_SMS_CODE;
                        notifyClients(MSG_RESPONSE_FREE_ACCOUNT_FAIL_NET);
                        break;
                    case REQUEST_FOR_SMS_CODE_FAIL_INVALID_HASH:
                        res = true;
                        state = State.BEFORE_REQUEST_FOR_SMS_CODE;
                        notifyClients(MSG_RESPONSE_FREE_ACCOUNT_FAIL_INVALID_HASH);
                        break;
                    default: // Не тот ивент
                        Log.e(THIS_FILE, "State: PENDING_REQUEST_FOR_FREE_SIP_ACCOUNT, event:" + e);
                        break;
                }
                break;
            // Every event is only logged here, and step returns false.
            case FINISH:
                Log.i(THIS_FILE, "FINISH");
                break;
        }

        return res;
    }

    /**
     * The phone is stored before firing the event because the private overload formats the URL
     * from currentPhone. It is stored even when step rejects the event.
     */
    public void sendRequestForSmsCode(String phone) {
        Log.i(THIS_FILE, "sendRequestForSmsCode: " + phone);
        // Запоминаем телефон для дальнейшего использования
        this.currentPhone = phone;
        step(Event.SEND_REQUEST_FOR_SMS_CODE);
    }

    /**
     * Forces the free-account start state, so this works from any state, including a pending
     * request or FINISH. step then always accepts the send event.
     */
    public void sendRequestForFreeSipAccount(String deviceId) {
        state = State.BEFORE_REQUEST_FOR_FREE_SIP_ACCOUNT;
        step(Event.SEND_REQUEST_FOR_FREE_SIP_ACCOUNT);
    }

    /**
     * Stores the phone like the method above, but no request is made.
     */
    public void skipRequestForSmsCode(String phone) {
        this.currentPhone = phone;
        step(Event.SKIP_REQUEST_FOR_SMS_CODE);
    }

    private void sendRequestForSmsCode() {
        // Basic authentication header built from fixed API credentials and passed to the helper's
        // execute call.
        Header authHeader = BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false);

        // For example, with a format ending in phone=%s and currentPhone 77011234567, the URL ends
        // in phone=77011234567. The listener passes the response text to the parser, which treats
        // null as a network failure.
        HttpHelper task = new HttpHelper(String.format(urlRequestForSmsFormat, currentPhone), new HttpHelper.IEventListener() {
            @Override
            public void onProgressUpdate(Integer... progress) {
            }

            @Override
            public void onPostExecute(String result) {
                Log.i(THIS_FILE, "post sms code http request execute");
                parseRequestForSmsCodeResult(result);
            }
        }, HttpGet.class);
        task.execute(authHeader);
    }

    private void sendRequestForFreeSipAccount() {
        Header authHeader = BasicScheme.authenticate(new UsernamePasswordCredentials("API_USER", "API_PASSWORD"), "UTF-8", false);
        // Unlike the SMS request, this URL takes no parameters; it carries the same Basic header.
        HttpHelper task = new HttpHelper(API_URL + getString(R.string.action_for_free_sip_account), new HttpHelper.IEventListener() {
            @Override
            public void onProgressUpdate(Integer... progress) {
            }

            @Override
            public void onPostExecute(String result) {
                Log.i(THIS_FILE, "post free sip account http request execute");
                parseRequestForFreeSipAccountResult(result);
            }
        }, HttpGet.class);
        task.execute(authHeader);
    }

    /**
     * Null text, unparsable JSON or a reply without the result key gives FAIL_NET. Result ok
     * stores the echoed phone and gives SUCCESS, and any other value gives FAIL_INVALID_NUMBER. An
     * ok reply without a phone key throws before the assignment and also counts as FAIL_NET.
     */
    private void parseRequestForSmsCodeResult(String result) {
        if (result == null) {
            step(Event.REQUEST_FOR_SMS_CODE_FAIL_NET);
        } else {
            Log.i(THIS_FILE, result);
            try {
                JSONObject json = new JSONObject(result);
                if (JSON_VALUE_OK.equals(json.getString(JSON_KEY_RESULT))) {
                    phoneFromResponse = json.getString(JSON_KEY_PHONE);
                    step(Event.REQUEST_FOR_SMS_CODE_SUCCESS);
                } else {
                    step(Event.REQUEST_FOR_SMS_CODE_FAIL_INVALID_NUMBER);
                }
            } catch (JSONException e) {
                step(Event.REQUEST_FOR_SMS_CODE_FAIL_NET);
            }
        }
    }

    /**
     * Uses the same outcome rules as the SMS parser, but a non-ok result raises the INVALID_HASH
     * event, which maps to MSG_RESPONSE_FREE_ACCOUNT_FAIL_INVALID_HASH.
     */
    private void parseRequestForFreeSipAccountResult(String result) {
        if (result == null) {
            Log.e(THIS_FILE, "result == null");
            step(Event.REQUEST_FOR_FREE_SIP_ACCOUNT_FAIL_NET);
        } else {
            Log.i(THIS_FILE, "result received");

            try {
                JSONObject json = new JSONObject(result);
                if (JSON_VALUE_OK.equals(json.getString(JSON_KEY_RESULT))) {
                    // Сохраняем настройки
                    SharedPreferences preferences = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_MULTI_PROCESS);
                    // Both values are read before any put, so a reply missing either key throws
                    // and writes nothing.
                    SharedPreferences.Editor editor = preferences.edit();

                    String username = json.getString(JSON_KEY_SIP_ACC);
                    String password = json.getString(JSON_KEY_SIP_PASS);
                    // Сохраняем настройки
                    editor.putString("ACCOUNT_USR_NAME", username);
                    editor.putString("ACCOUNT_PASSWORD", password);
                    // A true trial flag makes the next auth request use the free-account
                    // registration URL with this username.
                    editor.putBoolean("ACCOUNT_IS_TRIAL", true);
                    // commit writes synchronously before step notifies clients, so a client
                    // reading preferences on SUCCESS sees the new account.
                    editor.commit();
                    step(Event.REQUEST_FOR_FREE_SIP_ACCOUNT_SUCCESS);
                } else {
                    step(Event.REQUEST_FOR_SMS_CODE_FAIL_INVALID_HASH);
                }
            } catch (JSONException e) {
                step(Event.REQUEST_FOR_FREE_SIP_ACCOUNT_FAIL_NET);
            }
        }
    }

    /**
     * The code is stored before the event because the private overload reads currentSmsCode when
     * building the URL.
     */
    public void sendRequestForAuth(String smsCode) {
        Log.i(THIS_FILE, "sendRequestForAuth");
        this.currentSmsCode = smsCode;
        step(Event.SEND_REQUEST_FOR_AUTH);
    }

    /**
     * Builds the auth URL from the operator code and number that SmsAuthActivity's keys hold in
     * preferences, not from currentPhone. For example, operator 701, number 1234567 and code 4321
     * give the URL number 7011234567 and hash the string 70112345674321 with MD5.
     */
    private void sendRequestForAuth() {
        SharedPreferences preferences = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_PRIVATE);
        this.phoneFromResponse = preferences.getString(SmsAuthActivity.KEY_ENTERED_PHONE_NUMBER, "");
        String operatorCode = preferences.getString(SmsAuthActivity.KEY_ENTERED_OPERATOR_CODE, "");
        String urlRequestForAuth;
        // The flag written by the free-account parser chooses between the registration format,
        // which also carries the stored username, and the plain auth format.
        boolean isTrialAccount = preferences.getBoolean("ACCOUNT_IS_TRIAL", false);
        if (isTrialAccount) {
            String username = preferences.getString("ACCOUNT_USR_NAME", "");
            urlRequestForAuth = API_URL
                    + String.format(getString(R.string.action_for_register_free_sip_account),
                    operatorCode + phoneFromResponse,
                    MD5.hash(operatorCode + phoneFromResponse + currentSmsCode),
                    username);
        } else {
            urlRequestForAuth = API_URL
                    + String.format(getString(R.string.action_for_auth_format), operatorCode + phoneFromResponse,
                    MD5.hash(operatorCode + phoneFromResponse + currentSmsCode));
        }

        HttpHelper task = new HttpHelper(urlRequestForAuth, new HttpHelper.IEventListener() {
            @Override
            public void onProgressUpdate(Integer... progress) {
            }

            @Override
            public void onPostExecute(String result) {
                Log.i(THIS_FILE, "post auth http request execute");
                parseRequestForAuthResult(result);
            }
        }, HttpGet.class);
        // Unlike the other two requests, no header is passed to execute here.
        task.execute();
    }

    /**
     * Uses the same outcome rules as the other parsers. On ok, the returned account replaces any
     * stored trial account, and the trial flag is cleared.
     */
    private void parseRequestForAuthResult(String result) {
        if (result == null) {
            Log.e(THIS_FILE, "result == null");
            step(Event.REQUEST_FOR_AUTH_FAIL_NET);
        } else {
            Log.i(THIS_FILE, "result received");

            try {
                JSONObject json = new JSONObject(result);
                if (JSON_VALUE_OK.equals(json.getString(JSON_KEY_RESULT))) {
                    // Сохраняем настройки
                    SharedPreferences preferences = getSharedPreferences("kz.dorvaro.phonebooth.SipHome.Preferences", Context.MODE_MULTI_PROCESS);
                    SharedPreferences.Editor editor = preferences.edit();

                    String username = json.getString(JSON_KEY_SIP_ACC);
                    String password = json.getString(JSON_KEY_SIP_PASS);
                    // Сохраняем настройки
                    editor.putString("ACCOUNT_USR_NAME", username);
                    editor.putString("ACCOUNT_PASSWORD", password);
                    editor.putBoolean("ACCOUNT_IS_TRIAL", false);
                    editor.commit();
                    step(Event.REQUEST_FOR_AUTH_SUCCESS);
                } else {
                    step(Event.REQUEST_FOR_AUTH_FAIL_INVALID_CODE);
                }
            } catch (JSONException e) {
                step(Event.REQUEST_FOR_AUTH_FAIL_NET);
            }
        }
    }

    /**
     * Accepted only in BEFORE_HAS_SMS_CODE; in any other state it is logged and ignored.
     */
    public void cancelWaitingForCode() {
        Log.i(THIS_FILE, "cancelWaitingForCode");
        step(Event.NUMBER_CANCELED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(THIS_FILE, "onBind");
        // Each bind gets a new binder wrapping this instance, and clients call the public methods
        // on it directly in this process.
        return new AuthServiceBinder(this);
    }

    /**
     * Local binder whose only job is to hand the service instance to a bound client.
     */
    public static class AuthServiceBinder extends Binder {

        private AuthService service;

        public AuthServiceBinder(AuthService service) {
            this.service = service;
        }

        public AuthService getService() {
            return service;
        }
    }

    /**
     * Отправить сообщение всем полученным мессенджерам
     *
     * @param msg код сообщения
     */
    private void notifyClients(int msg) {
        // One Message object is built; each registered client gets its own copy of it.
        Message message = Message.obtain();
        message.what = msg;
        notifyClients(message);
    }

    /**
     * A RemoteException from one client is logged and the loop continues, so the remaining clients
     * are still notified. The failing Messenger stays registered.
     */
    private void notifyClients(Message message) {
        Log.i(THIS_FILE, "notify clients:" + message.toString());
        for (Messenger m : clientMessengers) {
            try {
                m.send(Message.obtain(message));
            } catch (RemoteException e) {
                Log.e(THIS_FILE, "RemoteException", e);
            }
        }
    }
}
