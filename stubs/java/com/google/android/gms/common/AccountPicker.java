/*
 * Stand-in for Google Play services' AccountPicker: builds the Intent of the account chooser.
 * The chooser answers with an activity result whose extras carry
 * android.accounts.AccountManager.KEY_ACCOUNT_NAME (and KEY_ACCOUNT_TYPE), as the real one does.
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    /** Action of the chooser Intent. */
    public static final String ACTION_CHOOSE_ACCOUNT = "com.google.android.gms.common.stand_in.CHOOSE_ACCOUNT";
    public static final String EXTRA_ALLOWABLE_ACCOUNT_TYPES = "allowableAccountTypes";
    public static final String EXTRA_SELECTED_ACCOUNT = "selectedAccount";
    public static final String EXTRA_ALWAYS_PROMPT = "alwaysPromptForAccount";
    public static final String EXTRA_DESCRIPTION = "descriptionTextOverride";

    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
                                                String[] allowableAccountTypes, boolean alwaysPromptForAccount,
                                                String descriptionOverrideText, String addAccountAuthTokenType,
                                                String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent(ACTION_CHOOSE_ACCOUNT);
        intent.putExtra(EXTRA_ALLOWABLE_ACCOUNT_TYPES, allowableAccountTypes);
        intent.putExtra(EXTRA_SELECTED_ACCOUNT, selectedAccount);
        intent.putExtra(EXTRA_ALWAYS_PROMPT, alwaysPromptForAccount);
        intent.putExtra(EXTRA_DESCRIPTION, descriptionOverrideText);
        return intent;
    }
}
