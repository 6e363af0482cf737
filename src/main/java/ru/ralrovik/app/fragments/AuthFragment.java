/*
 * Login screen that signs the user in with login and password or through VK, Facebook or Google+
 * helpers, every path ending in a RestAPI getSignIn call. AnnotationItemMapper fills the
 * @MapToView fields and binds the @MapOnClick methods in onCreateView, so views and api are null
 * before it runs. The RestAPI listener flags both fields on a server error and, on error code 0,
 * marks AuthSession authorized and posts OnAuthEvent(true) on the default EventBus. The Google+
 * path spans activity results, which activityResult takes up for the account-pick and permission
 * request codes.
 */
package ru.ralrovik.app.fragments;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKError;

import de.greenrobot.event.EventBus;

import ru.ralrovik.app.MainActivity;
import ru.ralrovik.app.R;
import ru.ralrovik.app.annotation.AnnotationItemMapper;
import ru.ralrovik.app.annotation.MapOnClick;
import ru.ralrovik.app.annotation.MapToView;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.SignInResponse;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.custom.EditTextWithExtendedHint;
import ru.ralrovik.app.events.OnAuthEvent;
import ru.ralrovik.app.events.ProgressEvent;
import ru.ralrovik.app.events.ShowToastEvent;
import ru.ralrovik.app.interfaces.HelperFragmentInterface;
import ru.ralrovik.app.interfaces.SupportOnActivityResultInterface;
import ru.ralrovik.app.utils.DialogRequests;
import ru.ralrovik.app.utils.FaceBookHelper;
import ru.ralrovik.app.utils.Flurry;
import ru.ralrovik.app.utils.GooglePlusHelper;
import ru.ralrovik.app.utils.UIHelper;
import ru.ralrovik.app.utils.VKHelper;

public class AuthFragment extends Fragment implements SupportOnActivityResultInterface, HelperFragmentInterface {


    /**
     * Created once in onCreateView and kept across view recreation; every click handler
     * dereferences it, so none of them may run before onCreateView.
     */
    private RestAPI api = null;
    /**
     * Set when the server rejects a sign-in and both fields show the error; the next edit in
     * either field then clears both and resets it, while a local empty-field error clears only its
     * own field.
     */
    private boolean isServerError = false;
    @MapToView(resId = R.id.loginTextEdit)
    private EditTextWithExtendedHint loginTextEdit = null;
    @MapToView(resId = R.id.passwordTextEdit)
    private EditTextWithExtendedHint passwordTextEdit = null;
    @MapToView(resId = R.id.registerBtn)
    private TextView registerBtn = null;
    @MapToView(resId = R.id.recoverPasswordBtn)
    private TextView recoverPasswordBtn = null;
    @MapToView(resId = R.id.loginTextEditError)
    private TextView loginError = null;
    @MapToView(resId = R.id.passwordTextEditError)
    private TextView pwdError = null;

    /**
     * Account name from the pick-account result, reused to log in again when a connection failure
     * cannot be resolved.
     */
    private String selectedGPAccount = "";
    /**
     * Client from the last onOpened, kept so the token can be requested again after the permission
     * screen returns OK.
     */
    private GoogleApiClient _googleApiClient = null;

    /**
     * Limits the permission screen for a recoverable auth error to one launch per opened client;
     * onOpened resets it to false.
     */
    private boolean mSecondTry = false;

    /**
     * Drives the Google+ chain in order: login opens the client, onOpened requests a token,
     * onToken loads the profile, and onPerson signs in with the profile id and name.
     */
    public GooglePlusHelper.OnSessionListener googlePlusSessionListener = new GooglePlusHelper.OnSessionListener() {

        @Override
        public void onError(ConnectionResult connectionResult) {
            super.onError(connectionResult);
            // Tries the Play services resolution screen; if starting it throws, logs in again with
            // the same stored account instead.
            try {
                connectionResult.startResolutionForResult(getActivity(), DialogRequests.GOOGLE_PLUS_AUTH);
            } catch (Exception e) {
                GooglePlusHelper.login(getActivity(), selectedGPAccount, googlePlusSessionListener);
            }
        }

        @Override
        public void onError(Exception exception) {
            super.onError(exception);
            // Only recoverable auth errors are handled: the first launches the permission screen,
            // whose result comes back as GOOGLE_PLUS_GET_PERMISSION, and later ones are ignored.
            // Other exceptions reach only the base handler.
            if (exception instanceof UserRecoverableAuthException) {
                UserRecoverableAuthException userAuthEx = (UserRecoverableAuthException) exception;
                if (!mSecondTry) {
                    getActivity().startActivityForResult(userAuthEx.getIntent(), DialogRequests.GOOGLE_PLUS_GET_PERMISSION);
                }
                mSecondTry = true;
            }
        }

        @Override
        public void onOpened(GoogleApiClient googleApiClient) {
            super.onOpened(googleApiClient);
            _googleApiClient = googleApiClient;
            mSecondTry = false;
            GooglePlusHelper.getToken(googleApiClient, getActivity(), this);
        }

        @Override
        public void onToken(String token) {
            super.onToken(token);
            GooglePlusHelper.getUserInfo(token, this);
        }

        @Override
        public void onPerson(GooglePlusHelper.GPlusPerson person) {
            super.onPerson(person);
            Flurry.getInstance().authGP();
            // Social sign-in sends null login and password plus the provider's user id and name;
            // the email path sends the reverse.
            api.getSignIn(AuthSession.getInstance().getDeviceToken(), RestAPI.AuthTypeEnum.GP, null, null, person.getId(), person.getName());
        }
    };

    /**
     * Attaches an empty arguments Bundle, so getArguments() is non-null for fragments built this
     * way.
     */
    public static AuthFragment newInstance() {
        AuthFragment fragment = new AuthFragment();
        Bundle args = new Bundle();
        /*Пока не знаю что сюда пихнуть*/
        fragment.setArguments(args);
        return fragment;
    }

    public AuthFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_auth, container, false);
        // Must run before the listener setup below, which dereferences the fields this call
        // assigns from v.
        AnnotationItemMapper.findAndMapAllItems(v, this);
        // Moves focus to the password field on the Next action; returning true consumes every
        // editor action, so the keyboard's default handling is skipped.
        loginTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordTextEdit.requestFocus();
                }
                return true;
            }
        });
        loginTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Any edit hides the login error and restores its default text; the password error
                // is cleared too only when it came from the server.
                showLoginError(false, getString(R.string.error_login_and_password));
                if (isServerError) {
                    showPasswordError(false, getString(R.string.error_login_and_password));
                    isServerError = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        passwordTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done action submits the form the same way as the enter button.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSignIn();
                }
                return true;
            }
        });
        passwordTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                showPasswordError(false, getString(R.string.error_login_and_password));
                if (isServerError) {
                    showLoginError(false, getString(R.string.error_login_and_password));
                    isServerError = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The null check keeps the first RestAPI and its listener when the view is created again.
        if (api == null) {
            api = new RestAPI(new ResponseListener() {

                @Override
                public void onError(String error) {
                    super.onError(error);
                    // The server error is not tied to one field, so both fields show the combined
                    // login-and-password message.
                    showLoginError(true, getString(R.string.error_login_and_password));
                    showPasswordError(true, getString(R.string.error_login_and_password));
                    isServerError = true;

                }

                @Override
                public void onGetSignIn(SignInResponse response) {
                    super.onGetSignIn(response);
                    // Only error code 0 counts as success; any other code is not acted on by this
                    // listener.
                    if (response.getResult().getError().getError_code() == 0) {
                        Flurry.getInstance().auth();
                        AuthSession.getInstance().setAuthorized(true);
                        EventBus.getDefault().post(new OnAuthEvent(true));
                    }
                }
            }, getActivity().getApplicationContext());
        }
        return v;
    }

    /*Методы ниже вызываются по нажатию кнопок,
     * привязка делается в AnnotationItemMapper.findAndMapAllItems(v, this);
     * */

    @MapOnClick(resId = R.id.recoverPasswordBtn)
    private void onRecoverPasswordBtn() {
        UIHelper.runUrlViewActivityChooser(getActivity(), "http://www.party-site.example/adm/m/news/resetpassword.php");
    }

    @MapOnClick(resId = R.id.vk_enter)
    private void doVKAuth() {
        // A non-null connection error stops the VK login before it starts and is shown as a toast.
        String connectionErr = api.getConnectionError();
        if (connectionErr != null) {
            EventBus.getDefault().post(new ShowToastEvent(connectionErr));
            return;
        }
        // Only a new token leads to sign-in; the captcha, expired-token and access-denied
        // callbacks just defer to the base listener.
        VKHelper.initialize(new VKHelper.OnInitializeListener() {
            @Override
            public void onCaptchaError(VKError vkError) {
                super.onCaptchaError(vkError);
            }

            @Override
            public void onTokenExpired(VKAccessToken vkAccessToken) {
                super.onTokenExpired(vkAccessToken);
            }

            @Override
            public void onAccessDenied(VKError vkError) {
                super.onAccessDenied(vkError);
            }

            @Override
            public void onReceiveNewToken(VKAccessToken newToken, String id, String name) {
                super.onReceiveNewToken(newToken, id, name);
                Flurry.getInstance().authVK();
                api.getSignIn(AuthSession.getInstance().getDeviceToken(), RestAPI.AuthTypeEnum.VK, null, null, id, name);
            }
        });
        VKHelper.authorize();
    }

    @MapOnClick(resId = R.id.fb_enter)
    private void doFBAuth() {
        // Same connection check as the VK path: an error is shown as a toast and Facebook login is
        // not started.
        String connectionErr = api.getConnectionError();
        if (connectionErr != null) {
            EventBus.getDefault().post(new ShowToastEvent(connectionErr));
            return;
        }

        // Only onSuccess signs in; cancel and error just defer to the base listener.
        FaceBookHelper.login(getActivity(), new FaceBookHelper.OnLoginResultListener() {
            @Override
            public void onSuccess(LoginResult loginResult, String userId, String name) {
                super.onSuccess(loginResult, userId, name);
                Flurry.getInstance().authFB();
                api.getSignIn(AuthSession.getInstance().getDeviceToken(), RestAPI.AuthTypeEnum.FACEBOOK, null, null, userId, name);
            }

            @Override
            public void onCancel() {
                super.onCancel();
            }

            @Override
            public void onError(FacebookException e) {
                super.onError(e);
            }
        });
    }

    @MapOnClick(resId = R.id.gp_enter)
    private void doGP() {
        // Shows progress while the account picker is open; activityResult hides it again for any
        // result.
        EventBus.getDefault().post(new ProgressEvent(true));
        GooglePlusHelper.pickUserAccount(getActivity());
    }

    @MapOnClick(resId = R.id.registerBtn)
    private void doRegistration() {


        // Casts the host to MainActivity, so this fragment must be attached to one when the button
        // is pressed.
        MainActivity main = (MainActivity) getActivity();
        main.navigateToRegView();
    }

    @MapOnClick(resId = R.id.enter)
    private void doSignIn() {
        // Both empty checks run so both fields can be flagged at once; the request goes out only
        // when both are non-empty. Example: login "" and password "x" flags the login only and
        // sends nothing.
        if (loginTextEdit.getText().toString().isEmpty()) {
            showLoginError(true, getString(R.string.error_email_should_not_be_empty));
        }
        if (passwordTextEdit.getText().toString().isEmpty()) {
            showPasswordError(true, getString(R.string.error_password_should_not_be_empty));

        } else if (!loginTextEdit.getText().toString().isEmpty()) {
            api.getSignIn(AuthSession.getInstance().getDeviceToken(), RestAPI.AuthTypeEnum.EMAIL_PASSWORD, loginTextEdit.getText().toString(), passwordTextEdit.getText().toString(), null, null);
        }
    }

    @Override
    public boolean activityResult(int requestCode, int resultCode, Intent data) {
        // Hides the progress shown by doGP for every result, including request codes this fragment
        // does not handle.
        EventBus.getDefault().post(new ProgressEvent(false));
        // Returns true only for an OK result of the two Google+ requests; cancelled or other
        // results fall through to false.
        if (requestCode == DialogRequests.GOOGLE_PLUS_GET_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                GooglePlusHelper.getToken(_googleApiClient, getActivity(), googlePlusSessionListener);
                return true;
            }
        } else if (requestCode == DialogRequests.GOOGLE_PLUS_PICK_ACCOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // Stored so onError(ConnectionResult) can retry login with the same account.
                selectedGPAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                GooglePlusHelper.login(getActivity(), selectedGPAccount, googlePlusSessionListener);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getTitle() {
        // Title for HelperFragmentInterface, read from the menu_item2 string.
        return getString(R.string.menu_item2);
    }

    /**
     * Non-null text replaces the label even when hiding it; INVISIBLE rather than GONE keeps the
     * label's space in the layout, and the field switches between error and default state with it.
     */
    private void showLoginError(boolean isError, String text) {
        if (text != null) {
            loginError.setText(text);
        }
        if (isError) {
            loginError.setVisibility(View.VISIBLE);
            loginTextEdit.setState(EditTextWithExtendedHint.STATE_ERROR);
        } else {
            loginError.setVisibility(View.INVISIBLE);
            loginTextEdit.setState(EditTextWithExtendedHint.STATE_DEFAULT);
        }
    }

    /**
     * Same as showLoginError, for the password field and its error label.
     */
    private void showPasswordError(boolean isError, String text) {
        if (text != null) {
            pwdError.setText(text);
        }
        if (isError) {
            pwdError.setVisibility(View.VISIBLE);
            passwordTextEdit.setState(EditTextWithExtendedHint.STATE_ERROR);
        } else {
            pwdError.setVisibility(View.INVISIBLE);
            passwordTextEdit.setState(EditTextWithExtendedHint.STATE_DEFAULT);
        }
    }

}
