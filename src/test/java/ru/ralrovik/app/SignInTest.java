/*
 * Drives each way of signing in through the app's screens against the stub server. openAuth()
 * launches the app and opens the sign-in screen through the drawer; the remaining helpers act on
 * views of that activity by id, so every test calls it first. Accounts are created straight
 * through the server API by register(), and the API is queried again afterwards to check what the
 * server stored. VK, Facebook and Google sign-ins are played out by taking the activity the button
 * starts for a result and handing it a cancelled or successful result.
 */
package ru.ralrovik.app;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.common.AccountPicker;
import com.vk.sdk.VKSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.ralrovik.app.adapter.YaEventsAdapter;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.HTTPHelper;
import ru.ralrovik.app.fragments.AuthFragment;
import ru.ralrovik.app.fragments.EventsFragmentFragment;
import ru.ralrovik.app.fragments.RegFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

    /**
     * Set only by openAuth(); text(), click(), assertError() and the sign-in checks all read it.
     */
    private MainActivity main;

    @Test
    public void passwordSignInOpensTheEvents() {
        openAuth();
        // The account exists on the server before the form is filled, so only the sign-in request
        // is under test.
        register("anna@example.com", "secret");
        type(R.id.loginTextEdit, "anna@example.com");
        type(R.id.passwordTextEdit, "secret");
        click(R.id.enter);
        loopUntil(() -> current(main) instanceof EventsFragmentFragment);
        assertTrue(AuthSession.getInstance().isAuthorized());
        // After sign-in the events list must also fill: its adapter has to be a YaEventsAdapter
        // with at least one item.
        loopUntil(() -> list(main) != null && list(main).getAdapter() instanceof YaEventsAdapter
                && ((YaEventsAdapter) list(main).getAdapter()).getFeedCount() > 0);
    }

    @Test
    public void passwordSignInShowsFieldErrorsAndRecoverOpensOutside() {
        openAuth();
        click(R.id.enter);
        // Checked right after the click with no waiting, so empty fields are rejected on the spot
        // without a server call.
        assertError(R.id.loginTextEditError, R.string.error_email_should_not_be_empty);
        assertError(R.id.passwordTextEditError, R.string.error_password_should_not_be_empty);

        register("anna@example.com", "secret");
        type(R.id.loginTextEdit, "anna@example.com");
        type(R.id.passwordTextEdit, "wrong");
        click(R.id.enter);
        // A wrong password is only known once the server answers, hence the wait before the errors
        // are checked.
        loopUntil(() -> text(R.id.loginTextEditError).getVisibility() == View.VISIBLE);
        assertError(R.id.loginTextEditError, R.string.error_login_and_password);
        assertError(R.id.passwordTextEditError, R.string.error_login_and_password);
        assertStillSignedOut(AuthFragment.class);
        type(R.id.passwordTextEdit, "secre"); // a new try hides the errors of both fields
        assertEquals(View.INVISIBLE, text(R.id.loginTextEditError).getVisibility());
        assertEquals(View.INVISIBLE, text(R.id.passwordTextEditError).getVisibility());

        click(R.id.recoverPasswordBtn);
        // Recover password starts a chooser; the VIEW intent it wraps is read from EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("resetpassword.php"));
    }

    @Test
    public void registrationChecksTheFormThenSignsIn() {
        openAuth();
        click(R.id.registerBtn);
        loopUntil(() -> current(main) instanceof RegFragment);
        click(R.id.do_registration);
        // On the registration screen the error for the email field has its own view,
        // emailTextEditError.
        assertError(R.id.emailTextEditError, R.string.error_email_should_not_be_empty);
        assertError(R.id.passwordTextEditError, R.string.error_password_should_not_be_empty);

        // "anna" is not an email address, so only the format error shows; the password "secret"
        // stays in the field for later tries.
        type(R.id.loginTextEdit, "anna");
        type(R.id.passwordTextEdit, "secret");
        click(R.id.do_registration);
        assertError(R.id.emailTextEditError, R.string.error_email_validate);

        // The address is taken through the API first, so the form's attempt must be refused with a
        // dialog.
        register("taken@example.com", "other");
        type(R.id.loginTextEdit, "taken@example.com");
        click(R.id.do_registration);
        loopUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("уже зарегистрирован"));
        assertStillSignedOut(RegFragment.class);

        type(R.id.loginTextEdit, "anna@example.com");
        // A free address with the password still in the field from above completes registration
        // and signs in.
        click(R.id.do_registration);
        loopUntil(() -> current(main) instanceof EventsFragmentFragment);
        assertTrue(AuthSession.getInstance().isAuthorized());
        loopFor(300);
        assertEquals(View.VISIBLE, main.findViewById(R.id.spinner_toolbar).getVisibility()); // Текущие/Архив
        // Signing in through the API with the same address and "secret" proves the form sent that
        // password; %40 is the encoded "@".
        assertTrue(api("authorization&type=password&login=anna%40example.com&password=secret").contains("\"error_code\":0"));
    }

    @Test
    public void vkSignInSendsTheAccountAndCancelLeavesTheScreen() {
        openAuth();
        click(R.id.vk_enter);
        // The VK button starts an activity for a result with the SDK's authorize action; a
        // cancelled result must leave the user signed out.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VKSdk.ACTION_AUTHORIZE, started.getAction());
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertStillSignedOut(AuthFragment.class);

        click(R.id.vk_enter);
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra(VKSdk.EXTRA_USER_ID, "777").putExtra(VKSdk.EXTRA_FIRST_NAME, "Ivan")
                .putExtra(VKSdk.EXTRA_LAST_NAME, "Petrov"));
        // The server must know the VK account by id 777 under first and last name joined with a
        // space.
        assertSignedInAs("vk", "777", "Ivan Petrov");
    }

    @Test
    public void facebookSignInSendsTheAccountAndCancelLeavesTheScreen() {
        openAuth();
        click(R.id.fb_enter);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Facebook sign-in goes through LoginManager's login action; cancelling it has to leave
        // the user signed out.
        assertEquals(LoginManager.ACTION_LOGIN, started.getAction());
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertStillSignedOut(AuthFragment.class);

        click(R.id.fb_enter);
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra(LoginManager.EXTRA_USER_ID, "1001").putExtra(LoginManager.EXTRA_NAME, "Olga Smirnova"));
        // The Facebook name reaches the server as it was given in the result.
        assertSignedInAs("fb", "1001", "Olga Smirnova");
    }

    @Test
    public void googleSignInSendsTheAccountAndCancelLeavesTheScreen() {
        openAuth();
        click(R.id.gp_enter);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        // Google sign-in starts the account picker; cancelling it must also close the progress
        // dialog the click opened.
        assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, started.getAction());
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertStillSignedOut(AuthFragment.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the progress shown on the click

        click(R.id.gp_enter);
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "maria@example.com"));
        // The server id of the Google account is read back from the stub user-info endpoint for a
        // token made from the chosen email.
        String profile = HTTPHelper.GET(server.getUserInfoUrl() + "?access_token=gtoken:maria@example.com");
        // Keeps only the digits of the "id" field; if the profile has no such field the whole text
        // is left and the later check fails.
        String id = profile.replaceAll("(?s).*\"id\":\"(\\d+)\".*", "$1");
        // The expected name is the part of the email before "@".
        assertSignedInAs("google", id, "maria");
    }

    private void openAuth() {
        main = launchApp().get();
        openDrawerItem(main, R.id.navigation_item_2);
        // Waits for the enter button as well, since the fragment can be current before its view is
        // inflated.
        loopUntil(() -> current(main) instanceof AuthFragment && main.findViewById(R.id.enter) != null);
    }

    private TextView text(int id) {
        return main.findViewById(id);
    }

    private void type(int id, String value) {
        text(id).setText(value);
    }

    private void click(int id) {
        // performClick() returns true only when a click listener ran, so a button with no handler
        // fails here.
        assertTrue(main.findViewById(id).performClick());
    }

    private void assertError(int id, int message) {
        assertEquals(View.VISIBLE, text(id).getVisibility());
        assertEquals(main.getString(message), text(id).getText().toString());
    }

    private void assertStillSignedOut(Class<? extends Fragment> screen) {
        // Waits half a second so a late answer would have had time to switch the screen or sign
        // the user in.
        loopFor(500);
        assertTrue(screen.isInstance(current(main)));
        assertFalse(AuthSession.getInstance().isAuthorized());
    }

    private String api(String query) {
        return HTTPHelper.GET(server.getApiUrl() + "?device_token=" + AuthSession.getInstance().getDeviceToken() + "&action=" + query);
    }

    private void register(String email, String password) {
        assertTrue(api("registration&email=" + email + "&password=" + password).contains("\"error_code\":0"));
    }

    /** The events open, and the server knows the account by its type and id under its name. */
    private void assertSignedInAs(String type, String id, String name) {
        loopUntil(() -> current(main) instanceof EventsFragmentFragment);
        assertTrue(AuthSession.getInstance().isAuthorized());
        // The authorization answer for this type and id must carry the expected user_name.
        assertTrue(api("authorization&type=" + type + "&user_id=" + id).contains("\"user_name\":\"" + name + "\""));
    }
}
