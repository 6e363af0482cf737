/*
 * Collects registration input (a login that must be an e-mail, a password, family name, name and
 * phone), checks it and sends it through RestAPI. onCreateView must run first: it inflates the
 * layout, has AnnotationItemMapper fill the annotated view fields, wires keyboard navigation from
 * field to field and creates the API client whose listener handles the reply. doRegistration can
 * be reached by the mapped button or by the Done action on the phone field. It validates login and
 * password and only then sends the request. A reply with error code 0 marks the session authorized
 * and announces it on the EventBus. The two error helpers share their labels with text watchers
 * that clear the errors while the user types.
 */
package ru.ralrovik.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import ru.ralrovik.app.R;
import ru.ralrovik.app.annotation.AnnotationItemMapper;
import ru.ralrovik.app.annotation.MapOnClick;
import ru.ralrovik.app.annotation.MapToView;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.RegistrationResponse;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.custom.EditTextWithExtendedHint;
import ru.ralrovik.app.events.ErrorMessageEvent;
import ru.ralrovik.app.events.OnAuthEvent;
import ru.ralrovik.app.interfaces.HelperFragmentInterface;
import ru.ralrovik.app.utils.Flurry;
import ru.ralrovik.app.utils.UIHelper;

public class RegFragment extends Fragment implements HelperFragmentInterface {

    private RestAPI api = null;

    /**
     * Filled from the inflated layout by AnnotationItemMapper in onCreateView; the annotated
     * fields start as null, so no code may touch them before that call.
     */
    @MapToView(resId = R.id.loginTextEdit)
    private EditTextWithExtendedHint loginTextEdit = null;

    @MapToView(resId = R.id.passwordTextEdit)
    private EditTextWithExtendedHint passwordTextEdit = null;

    @MapToView(resId = R.id.familyNameTextEdit)
    private EditText familyNameTextEdit = null;

    @MapToView(resId = R.id.nameTextEdit)
    private EditText nameTextEdit = null;

    @MapToView(resId = R.id.phoneTextEdit)
    private EditText phoneTextEdit = null;

    /**
     * Error label of the login field; its view id names e-mail because the login must pass the
     * e-mail check in doRegistration.
     */
    @MapToView(resId = R.id.emailTextEditError)
    private TextView loginError = null;

    @MapToView(resId = R.id.passwordTextEditError)
    private TextView pwdError = null;

    public RegFragment() {
    }

    /**
     * Статический конструктор
     *
     * @return новый объект RegFragment
     */
    public static RegFragment newInstance() {
        // The arguments bundle stays empty, and nothing in this class reads it.
        RegFragment fragment = new RegFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_reg, container, false);
        AnnotationItemMapper.findAndMapAllItems(v, this);
        // Each editor listener moves focus one field onward on Next, giving the order login,
        // password, family name, name, phone. Returning true consumes every action, so the default
        // handling of any other IME action is skipped.
        loginTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // IME_ACTION_NEXT
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    passwordTextEdit.requestFocus();
                }
                return true;
            }
        });
        passwordTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // IME_ACTION_NEXT
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    familyNameTextEdit.requestFocus();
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
                // Typing in the login clears its error state, and the hidden label's text is reset
                // to the generic login-and-password message.
                showLoginError(false, getString(R.string.error_login_and_password));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        passwordTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Typing in the password clears its error the same way.
                showPasswordError(false, getString(R.string.error_login_and_password));
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        familyNameTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // IME_ACTION_NEXT
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    nameTextEdit.requestFocus();
                }
                return true;
            }
        });

        nameTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // IME_ACTION_NEXT
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    phoneTextEdit.requestFocus();
                }
                return true;
            }
        });
        phoneTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // IME_ACTION_DONE
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the last field submits the form just as the button does.
                    doRegistration();
                }
                return true;
            }
        });
        // The client is created once per fragment instance, so a view that is created again reuses
        // the same client and listener.
        if (api == null) {
            api = new RestAPI(new ResponseListener() {
                @Override
                public void onError(String error) {
                    super.onError(error);
                    // Failures reported by RestAPI are passed on as an ErrorMessageEvent for
                    // another part of the app to show.
                    EventBus.getDefault().post(new ErrorMessageEvent(error));
                }

                @Override
                public void onGetRegistration(RegistrationResponse response) {
                    super.onGetRegistration(response);
                    // Only error code 0 counts as success. With any other code, this listener
                    // leaves the session unchanged and posts no event.
                    if (response.getResult().getError().getError_code()==0) {
                        Flurry.getInstance().reg();

                        AuthSession.getInstance().setAuthorized(true);
                        EventBus.getDefault().post(new OnAuthEvent(true));
                    }
                }
            }, getActivity().getApplicationContext());
        }
        return(v);
    }
    
    /**
     * MapOnClick also binds this method as the click handler of the do_registration view. The
     * checks run in order and stop at the first failure. For example, an empty login with password
     * "x" shows only the login error, and login "abc" with any password fails the e-mail check.
     * Family name, name and phone are not checked and are sent as typed, possibly empty.
     */
    @MapOnClick(resId = R.id.do_registration)
    private void doRegistration() {
        if(loginTextEdit.getText().toString().isEmpty() &&
                passwordTextEdit.getText().toString().isEmpty()) {
            showLoginError(true, getString(R.string.error_email_should_not_be_empty));
            showPasswordError(true, getString(R.string.error_password_should_not_be_empty));

        } else if (loginTextEdit.getText().toString().isEmpty()) {
            showLoginError(true, getString(R.string.error_email_should_not_be_empty));
        } else if (passwordTextEdit.getText().toString().isEmpty()) {
            showPasswordError(true, getString(R.string.error_password_should_not_be_empty));
        } else if (!UIHelper.isEmailValid(loginTextEdit.getText())) {
            showLoginError(true, getString(R.string.error_email_validate));
        } else {
            // The request carries the device token from AuthSession and the five field values. The
            // reply comes back through the listener built in onCreateView.
            UIHelper.hideSoftwareKeyboard(getActivity().getApplicationContext(),
                    phoneTextEdit);
            // Good, they are not empty, go ahead!
            api.getRegistration(AuthSession.getInstance().getDeviceToken(),
                    loginTextEdit.getText().toString(), passwordTextEdit.getText().toString(),
                    familyNameTextEdit.getText().toString(), nameTextEdit.getText().toString(),
                    phoneTextEdit.getText().toString());
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.action_register_title);
    }

    /**
     * A null text keeps the label's previous message. Hiding uses INVISIBLE, so the label keeps
     * its space in the layout.
     */
    private void showLoginError(boolean isError, String text) {
        if (text!=null) {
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
     * Follows the same rules as showLoginError, applied to the password label and field.
     */
    private void showPasswordError(boolean isError, String text) {
        if (text!=null) {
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
