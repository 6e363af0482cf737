package ru.ralrovik.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.facebook.CallbackManager;
import com.flurry.android.FlurryAgent;
import com.vk.sdk.VKUIHelper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ralrovik.app.adapter.CustomArrayAdapter;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.GetMessagesResponse;
import ru.ralrovik.app.api.Entity.GetUnreadResponse;
import ru.ralrovik.app.api.Entity.MessageEntity;
import ru.ralrovik.app.api.Entity.News;
import ru.ralrovik.app.api.Entity.NewsDataResponse;
import ru.ralrovik.app.api.Entity.PhoneRegisterResponse;
import ru.ralrovik.app.api.Entity.YaEvent;
import ru.ralrovik.app.api.Entity.YaEventDataResponse;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;
import ru.ralrovik.app.events.ErrorMessageEvent;
import ru.ralrovik.app.events.OnAuthEvent;
import ru.ralrovik.app.events.OnInvalidateMenu;
import ru.ralrovik.app.events.ProgressEvent;
import ru.ralrovik.app.events.RefreshEvent;
import ru.ralrovik.app.events.ShowDialogEvent;
import ru.ralrovik.app.events.ShowImageDialogEvent;
import ru.ralrovik.app.events.ShowMessageSendDialog;
import ru.ralrovik.app.events.ShowNewsEvent;
import ru.ralrovik.app.events.ShowToastEvent;
import ru.ralrovik.app.events.ShowYaEventEvent;
import ru.ralrovik.app.events.TryToRegisterDevice;
import ru.ralrovik.app.events.UpdateBadgeEvent;
import ru.ralrovik.app.fragments.AuthFragment;
import ru.ralrovik.app.fragments.EventViewFragment;
import ru.ralrovik.app.fragments.EventsFragmentFragment;
import ru.ralrovik.app.fragments.FeedBackFragment;
import ru.ralrovik.app.fragments.MessageResponseFragment;
import ru.ralrovik.app.fragments.MessagesListFragment;
import ru.ralrovik.app.fragments.NewsFragmentFragment;
import ru.ralrovik.app.fragments.NewsViewFragment;
import ru.ralrovik.app.fragments.RegFragment;
import ru.ralrovik.app.gcm.GCMHolder;
import ru.ralrovik.app.gcm.GcmBroadcastReceiver;
import ru.ralrovik.app.interfaces.HelperFragmentInterface;
import ru.ralrovik.app.interfaces.SupportOnActionInterface;
import ru.ralrovik.app.interfaces.SupportOnActivityResultInterface;
import ru.ralrovik.app.interfaces.SupportOptionMenuInterface;
import ru.ralrovik.app.utils.DateTimeHelper;
import ru.ralrovik.app.utils.DialogHelper;
import ru.ralrovik.app.utils.DialogRequests;

public class MainActivity extends AppCompatActivity implements NewsFragmentFragment.OnNewsFragmentInteractionListener, MessagesListFragment.OnMessageFragmentInteractionListener {

    public static final String EXTRA_TITLE_DATA = "title.show.data";
    public static final String EXTRA_BODY_DATA = "body.show.data";
    public static final String EXTRA_LINK_DATA = "link.show.data";
    public static final String EXTRA_AID_DATA = "aid.show.data";
    public static final String EXTRA_NID_DATA = "nid.show.data";
    public static final String EXTRA_MID_DATA = "mid.show.data";
    public static final int SHARE_MENU_ID = 2;
    public static final int SHARE_FB_MENU_ID = 3;
    public static final int SHARE_VK_MENU_ID = 4;
    public static final int ADD_PHOTO_MENU_ID = 5;
    public static final int SEND_MENU_ID = 6;
    private static final Long TIME_DIFF_FOR_EXIT = 5000L;
    private CallbackManager callbackManager;
    private AlertDialog dialog = null;
    private GcmBroadcastReceiver gcmBroadcastReceiver = new GcmBroadcastReceiver();
    private View content;
    protected DrawerLayout drawerLayout;
    private NavigationView navView;
    private int lastSelectMenuId;
    private String mLastTitle;
    private RestAPI api = null;
    private Spinner spinner;
    private Toolbar toolbar;
    // Для дабл бака
    private long lastBackTouchedTime = 0;
    private boolean dialogHasBeenShown = false;
    private int unreadNews = 0;
    private int unreadEvents = 0;
    private int unreadFeedBacks = 0;
    private int messageCount = 0;
    private int progressRunsCount = 0;
    private ProgressDialog progress = null;
    private String urlToShow = null;
    private String aid = "";
    private String nid = "";
    private String mid = "";

    private boolean isBackShow = false;

    FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            Fragment current = getCurrentFragment();

            if (current instanceof EventsFragmentFragment) {
                spinner.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.GONE);
            }

            toggleActionBar(((HelperFragmentInterface) current).getTitle());
            invalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        content = findViewById(R.id.container);
        lastSelectMenuId = R.id.navigation_item_1;
        mLastTitle = getString(R.string.menu_item1);
        EventBus.getDefault().register(this);
        callbackManager = CallbackManager.Factory.create();
        initToolbar();
        initSpinner();
        setupDrawerLayout();
        initRestApi();
        // A recreated activity (rotation, process restore) gets its fragments back by itself
        if (savedInstanceState == null) {
            commitFragment();
            loadFromBundle();
        } else {
            backStackListener.onBackStackChanged();
        }
        reloadUpdates();
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        Fragment current = getCurrentFragment();
        if (current != null) {
            if (current instanceof SupportOptionMenuInterface) {
                ((SupportOptionMenuInterface) current).createOptionMenu(menu);
            }
        }
        return true;
    }

    private void initSpinner() {
        List<String> items = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.events_action)));
        ArrayAdapter<String> myAdapter = new CustomArrayAdapter<String>(this, R.layout.spinner_item, items);
        spinner = (Spinner) findViewById(R.id.spinner_toolbar);
        spinner.setAdapter(myAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean archive = position == 1;
                Fragment current = getTopFragment();
                if (current instanceof EventsFragmentFragment) {
                    EventsFragmentFragment fragment = (EventsFragmentFragment) current;
                    fragment.reloadItems(archive);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        spinner.setVisibility(View.GONE);
    }

    private void initRestApi() {
        api = new RestAPI(new ResponseListener() {
            @Override
            public void onError(String error) {
                super.onError(error);
                EventBus.getDefault().post(new ErrorMessageEvent(error));
            }

            @Override
            public void onGetEventsData(YaEventDataResponse response) {
                super.onGetEventsData(response);
                if (!isHasError()) {
                    navigateToEventList();
                    if (AuthSession.getInstance().isAuthorized()) {
                        navigateToEventView(response.getResult().getAction_data());
                    }
                }
            }

            @Override
            public void onGetNewsData(NewsDataResponse response) {
                super.onGetNewsData(response);
                if (!isHasError()) {
                    navigateToNewsView(response.getResult().getNews_data());
                }
            }

            @Override
            public void onGetMessages(GetMessagesResponse response) {
                super.onGetMessages(response);
                if (!isHasError()) {
                    messageCount = response.getResult().getAnswers_list().size();
                    if (!mid.isEmpty()) {
                        for (MessageEntity mess : response.getResult().getAnswers_list()
                                ) {
                            if (mess.getMid().trim().compareToIgnoreCase(mid.trim()) == 0) {
                                navigateToMessageList();
                                final MessageEntity _mess = mess;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        navigateToMessageView(_mess);
                                    }
                                });
                            }
                        }
                        mid = "";
                    }
                }
            }

            @Override
            public void onGetUnread(GetUnreadResponse response) {
                super.onGetUnread(response);
                if (!isHasError()) {
                    unreadEvents = 0;
                    unreadNews = 0;
                    unreadFeedBacks = response.getResult().getUnread_list().getAnswers();
                    if (unreadFeedBacks > 0) {
                        showHasUnreadMessagesDialog();
                    }
                    dialogHasBeenShown = true;
                }
            }

            @Override
            public void onGetDevRegistered(PhoneRegisterResponse response) {
                super.onGetDevRegistered(response);
                if (!isHasError()) {
                    Preferences.create(getApplicationContext()).saveAppPref("API", "device_token_registered", 1);
                }
            }
        }, this);
    }


    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_drawer_m);
        toolbar.setTitle(getString(R.string.menu_item1));
        setSupportActionBar(toolbar);
    }

    public Toolbar getToolBar() {
        return this.toolbar;
    }

    private void setupDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navView = (NavigationView) findViewById(R.id.navigation_view);
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            // This method will trigger on item Click of navigation menu
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                lastSelectMenuId = menuItem.getItemId();

                switch (lastSelectMenuId) {
                    case R.id.navigation_item_1:
                        mLastTitle = getString(R.string.menu_item1);
                        break;
                    case R.id.navigation_item_2:
                        mLastTitle = getString(R.string.menu_item2);
                        break;
                    case R.id.navigation_item_3:
                        mLastTitle = getString(R.string.menu_item3);
                        break;
                }

                commitFragment();
                // Closing drawer on item click
                drawerLayout.closeDrawers();
                return true;
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(backStackListener);
    }

    private void commitFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (lastSelectMenuId) {
            case R.id.navigation_item_1:
                fragmentManager.beginTransaction().replace(R.id.container, NewsFragmentFragment.newInstance(), "NewsListFragment").commit();
                toolbar.setTitle(mLastTitle);
                spinner.setVisibility(View.GONE);
                break;
            case R.id.navigation_item_2:
                if (AuthSession.getInstance().isAuthorized()) {
                    mLastTitle = "";
                    toolbar.setTitle(mLastTitle);
                    fragmentManager.beginTransaction().replace(R.id.container, EventsFragmentFragment.newInstance(), "EventListFragment").commit();
                    spinner.setVisibility(View.VISIBLE);
                    spinner.setSelection(0);
                } else {
                    fragmentManager.beginTransaction().replace(R.id.container, AuthFragment.newInstance(), "AuthFragment").commit();
                    toolbar.setTitle(mLastTitle);
                }
                break;
            case R.id.navigation_item_3:
                fragmentManager.beginTransaction().replace(R.id.container, MessagesListFragment.newInstance(), "MessagesListFragment").commit();
                toolbar.setTitle(mLastTitle);
                spinner.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }


    private void onToggle() {
        if (drawerLayout.isDrawerVisible(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
        } else {
            if (unreadFeedBacks > 0) {
                final Menu menu = navView.getMenu();
                final MenuItem item = menu.getItem(2);
                String message = getString(R.string.menu_item3) + " (" + unreadFeedBacks + ")";
                item.setTitle(message);

            } else {
                final Menu menu = navView.getMenu();
                final MenuItem item = menu.getItem(2);
                String message = getString(R.string.menu_item3);
                item.setTitle(message);
            }

            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        Fragment current = getCurrentFragment();
        if (current instanceof SupportOptionMenuInterface) {
            ((SupportOptionMenuInterface) current).handleMenuAction(id);
        }

        if (id == R.id.action_settings) {
            // Settings item is consumed without further action
        } else if (id == android.R.id.home) {
            homePressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    public void showMessageBox(String error, String title) {
        dismissDialog();
        dialog = DialogHelper.showOKDialog(this, error, title, null);
    }

    public void showIGoDialog(final String nib) {
        dismissDialog();
        dialog = DialogHelper.showIGoDialog(this, new DialogHelper.OnDialogBtnListener() {
            @Override
            public void onNo() {
                super.onNo();
                dismissDialog();
            }

            @Override
            public void onYes() {
                super.onYes();
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment instanceof SupportOnActionInterface) {
                    ((SupportOnActionInterface) currentFragment).iGoEvent(nib);
                }
                dismissDialog();
            }

            @Override
            public void onYesAndHide() {
                super.onYesAndHide();
                AuthSession.getInstance().saveDontShowDialog();
                Fragment currentFragment = getCurrentFragment();
                if (currentFragment instanceof SupportOnActionInterface) {
                    ((SupportOnActionInterface) currentFragment).iGoEvent(nib);
                }
                dismissDialog();
            }
        });
    }

    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void navigate(Fragment arg, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager
                .beginTransaction()
                .addToBackStack(tag)
                .replace(R.id.container, arg, tag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .commit();
    }

    public void navigateToMessageList() {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, MessagesListFragment.newInstance(), "MessagesListFragment").commit();
        toolbar.setTitle(getString(R.string.menu_item3));
    }

    public void navigateToEventList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (AuthSession.getInstance().isAuthorized()) {
            mLastTitle = "";
            toolbar.setTitle(mLastTitle);
            fragmentManager.beginTransaction().replace(R.id.container, EventsFragmentFragment.newInstance(), "EventListFragment").commit();
            spinner.setVisibility(View.VISIBLE);
        } else {
            fragmentManager.beginTransaction().replace(R.id.container, AuthFragment.newInstance(), "AuthFragment").commit();
            toolbar.setTitle(mLastTitle);
        }
    }

    public void navigateToNewsView(News arg) {
        NewsViewFragment newFragment = NewsViewFragment.newInstance(arg);
        navigate(newFragment, "NewsViewFragment");
        String title = getString(R.string.title_activity_news_view);
        confActionBar(title, R.drawable.ic_arrow_back);
    }

    public void navigateToEventView(YaEvent arg) {
        EventViewFragment newFragment = EventViewFragment.newInstance(arg, false);
        spinner.setVisibility(View.GONE);
        navigate(newFragment, "EventViewFragment");
        String title = getString(R.string.title_activity_event_view);
        confActionBar(title, R.drawable.ic_arrow_back);
    }

    public void navigateToArchiveEventView(YaEvent arg) {
        EventViewFragment newFragment = EventViewFragment.newInstance(arg, true);
        spinner.setVisibility(View.GONE);
        navigate(newFragment, "EventViewFragment");
        String title = getString(R.string.title_activity_event_view_arc);
        title = title.replace("%s", String.valueOf(DateTimeHelper.pubDateToYear(arg.getPubdate())));
        confActionBar(title, R.drawable.ic_arrow_back);
    }

    public void navigateToRegView() {
        RegFragment newFragment = RegFragment.newInstance();
        navigate(newFragment, "RegFragment");
        String title = getString(R.string.action_register_title);
        confActionBar(title, R.drawable.ic_arrow_back);
    }

    public void navigateToFeedBackView(MessageEntity message) {
        FeedBackFragment newFragment = FeedBackFragment.newInstance(message);
        navigate(newFragment, "FeedBackFragment");
        String title = getString(R.string.action_messages_new_title);
        confActionBar(title, R.drawable.ic_arrow_back);
    }

    public void navigateToFeedBackView() {
        FeedBackFragment newFragment = FeedBackFragment.newInstance();
        navigate(newFragment, "FeedBackFragment");
        String title = getString(R.string.action_messages_new_title);
        confActionBar(title, R.drawable.ic_arrow_back);
    }

    public void navigateToFeedBackView(String urls) {
        FeedBackFragment newFragment = FeedBackFragment.newInstance(urls);
        navigate(newFragment, "FeedBackFragment");
        String title = getString(R.string.action_messages_new_title);
        confActionBar(title, R.drawable.ic_arrow_back);
    }

    public void navigateToMessageView(MessageEntity message) {
        MessageResponseFragment newFragment = MessageResponseFragment.newInstance(message);
        navigate(newFragment, "MessageResponseFragment");
        String title = getString(R.string.action_messages_list_title);
        confActionBar(title, R.drawable.ic_arrow_back);
    }

    private void confActionBar(String title, int resId) {
        if (title != null) {
            toolbar.setTitle(title);
        }
    }

    private void homePressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            onToggle();
        } else {
            clearBackStack();
        }
    }

    private void toggleActionBar(String title) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (count == 0) {
            onBackToBurger();
            confActionBar(title, R.drawable.ic_drawer_m);
        } else {
            onBurgerToBack();
            confActionBar(title, R.drawable.ic_arrow_back);
        }
    }

    private Fragment getCurrentFragment() {
        Fragment currentFragment;
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count == 0) {
            currentFragment = getTopFragment();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            String fragmentTag = fragmentManager.getBackStackEntryAt(count - 1).getName();
            currentFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (currentFragment == null) {
                currentFragment = getTopFragment();
            }
        }

        return currentFragment;
    }

    private Fragment getTopFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        boolean processed = false;
        if (current instanceof SupportOnActionInterface) {
            processed = ((SupportOnActionInterface) current).onBackPressed();
        }
        if (!processed) {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            if (count == 0) {
                if ((System.currentTimeMillis() - lastBackTouchedTime) < TIME_DIFF_FOR_EXIT) {
                    FlurryAgent.onEndSession(this);
                    super.onBackPressed();
                } else {
                    EventBus.getDefault().post(new ShowToastEvent(getString(R.string.toast_One_more_tap_on_Back_button_will_close_the_app)));
                    lastBackTouchedTime = System.currentTimeMillis();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
        VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
        Fragment top = getCurrentFragment();
        boolean handled = false;
        if (top instanceof SupportOnActivityResultInterface) {
            handled = ((SupportOnActivityResultInterface) top).activityResult(requestCode, resultCode, data);
        }
        if (!handled) {
            if (requestCode == DialogRequests.REQUEST_HAS_UNREAD_MESSAGES && resultCode == RESULT_OK) {
                navigateToMessageList();
            }
        }
    }

    //region Device Register
    private void tryToRegisterDevice() {
        GCMHolder.registerDevice(this, new GCMHolder.GCMRegistrationListener() {
            @Override
            public void onRegistrationCompleted(String error, String regId) {
                super.onRegistrationCompleted(error, regId);
                if (error == null) {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;
                    api.registerPhone(regId, width, height);
                }
            }
        });
    }
    //endregion


    private void reloadUpdates() {
        if (api != null) {
            api.getMessagesList(AuthSession.getInstance().getDeviceToken());
            api.getUnread(AuthSession.getInstance().getDeviceToken(),
                    Preferences.get().getAppPref(Consts.LAST_UPDATE_PREF, Consts.LAST_UPDATE_NEWS_KEY, "0"),
                    Preferences.get().getAppPref(Consts.LAST_UPDATE_PREF, Consts.LAST_UPDATE_EVENTS_KEY, "0"),
                    Preferences.get().getAppPref(Consts.LAST_UPDATE_PREF, Consts.LAST_UPDATE_MESSAGES_KEY, "0"));
        }
    }

    private void showHasUnreadMessagesDialog() {
        if (!dialogHasBeenShown) {
            DialogActivity.show(this, DialogRequests.REQUEST_HAS_UNREAD_MESSAGES);
            dialogHasBeenShown = true;
        }
    }

    public void showProgress() {
        progressRunsCount++;
        if (progressRunsCount > 0 && progress == null) {
            progress = DialogHelper.showProgress(this);
        }
    }

    public void showProgressWithProgress() {
        dismissProgress();
        progressRunsCount++;
        if (progressRunsCount > 0 && progress == null) {
            progress = DialogHelper.showProgressWithProgress(this);
            progress.setMax(100);
            progress.setProgress(0);
        }
    }

    protected void dismissProgress() {
        progressRunsCount = 0;
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    public void setProgressForDialog(int value) {
        if (progress == null) {
            showProgressWithProgress();
        }
        progress.setProgress(value);
    }

    public void hideProgress() {
        progressRunsCount--;
        if (progressRunsCount <= 0) {
            dismissProgress();
        }
    }

    private void loadFromBundle() {
        //Заталкивание данных из гуглимошки
        Intent mIntent = getIntent();
        if (mIntent != null && mIntent.getExtras() != null) {
            dialogHasBeenShown = true;
            if (mIntent.getExtras().containsKey(EXTRA_TITLE_DATA)) {
                News news = new News();
                news.setTitle(mIntent.getExtras().getString(EXTRA_TITLE_DATA));
                news.setBody(mIntent.getExtras().getString(EXTRA_BODY_DATA));
                news.setNid("1");
                news.setHref("http://www.site.example");
                navigateToNewsView(news);
            } else if (mIntent.getExtras().containsKey(EXTRA_LINK_DATA)) {
                urlToShow = getIntent().getExtras().getString(EXTRA_LINK_DATA);
                navigateToFeedBackView(urlToShow);
            } else if (mIntent.getExtras().containsKey(EXTRA_AID_DATA)) {
                aid = getIntent().getExtras().getString(EXTRA_AID_DATA);
                api.getEventsData(AuthSession.getInstance().getDeviceToken(), aid);
            } else if (mIntent.getExtras().containsKey(EXTRA_NID_DATA)) {
                nid = getIntent().getExtras().getString(EXTRA_NID_DATA);
                api.getNewsData(AuthSession.getInstance().getDeviceToken(), nid);
            } else if (mIntent.getExtras().containsKey(EXTRA_MID_DATA)) {
                mid = getIntent().getExtras().getString(EXTRA_MID_DATA);
                api.getMessagesList(AuthSession.getInstance().getDeviceToken());
            }
        }
    }


    private void clearNotifications() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);
            notificationManager.cancel(2);
            notificationManager.cancel(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onEventMainThread(ShowDialogEvent event) {
        showMessageBox(event.getMessage(), event.getTitle());
    }

    public void onEventMainThread(final ShowImageDialogEvent event) {
        dismissDialog();
        dialog = DialogHelper.showOKCancelDialog(this, event.getMessage(), getString(R.string.events_dialog_button3), event.getPositiveText(), new DialogHelper.OnDialogBtnListener() {
            @Override
            public void onOK() {
                Fragment top = getCurrentFragment();
                if (top instanceof FeedBackFragment) {
                    // action type 0 means delete the image
                    if (event.getActionType() == 0) {
                        ((FeedBackFragment) top).callImageDelete();
                    } else {
                        ((FeedBackFragment) top).callImageChooser();
                    }
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    public void onEventMainThread(ErrorMessageEvent event) {
        showMessageBox(event.getErrorMessage(), getString(R.string.dialog_error_title));
    }

    public void onEventMainThread(ShowMessageSendDialog event) {
        dismissDialog();
        dialog = DialogHelper.showOKDialog(this, event.getMessage(), event.getTitle(), new DialogHelper.OnDialogBtnListener() {
            @Override
            public void onOK() {
                MainActivity.this.onBackPressed();
            }
        });
    }

    public void onEventMainThread(ShowToastEvent event) {
        if (event.getToastLength() == 0) {
            Snackbar.make(content, event.getToastText(), Snackbar.LENGTH_SHORT).show();
        } else {
            Snackbar.make(content, event.getToastText(), Snackbar.LENGTH_LONG).show();
        }
    }

    public void onEventMainThread(TryToRegisterDevice event) {
        if (!AuthSession.getInstance().isAuthorized()) {
            tryToRegisterDevice();
        }
    }

    private void handleOAuth(boolean isAuthorized) {
        clearBackStack();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        getSupportActionBar().setTitle("");
        fragmentManager.beginTransaction().replace(R.id.container, EventsFragmentFragment.newInstance(), "EventListFragment").commit();
        spinner.setVisibility(View.VISIBLE);
    }

    public void onEventMainThread(OnAuthEvent event) {
        handleOAuth(AuthSession.getInstance().isAuthorized());
    }

    public void onEventMainThread(ShowNewsEvent event) {
        api.getNewsData(AuthSession.getInstance().getDeviceToken(), event.getNId());
    }

    public void onEventMainThread(ShowYaEventEvent event) {
        api.getEventsData(AuthSession.getInstance().getDeviceToken(), event.getAId());
    }

    public void onEventMainThread(RefreshEvent event) {
        reloadUpdates();
    }

    public void onEventMainThread(OnInvalidateMenu event) {
        invalidateOptionsMenu();
    }

    public void onEventMainThread(ProgressEvent event) {
        if (event.getProgress() == null) {
            if (event.isShow()) {
                showProgress();
            } else {
                hideProgress();
            }
        } else {
            if (event.isShow()) {
                setProgressForDialog(event.getProgress());
            } else {
                hideProgress();
            }
        }
    }

    public void onEventMainThread(UpdateBadgeEvent event) {
        reloadUpdates();
        clearNotifications();
    }

    public void onEvent() {
    }

    public void onBurgerToBack(){
        try {
            if (!isBackShow) {
                Field fNavBtn = toolbar.getClass().getDeclaredField("mNavButtonView");
                fNavBtn.setAccessible(true);
                final ImageButton btnToolbarButton = (ImageButton) fNavBtn.get(toolbar);
                ObjectAnimator animator = ObjectAnimator.ofFloat(btnToolbarButton, View.ROTATION, 180);
                animator.setDuration(400);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        String angle = valueAnimator.getAnimatedValue().toString();
                        if (Float.parseFloat(angle) >= 90) {
                            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_inv);
                            isBackShow = true;
                        }
                    }
                });
                animator.start();
            }
        }catch (NoSuchFieldException e){
            e.printStackTrace();
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
    }

    public void onBackToBurger(){
        try {
            Field fNavBtn = toolbar.getClass().getDeclaredField("mNavButtonView");
            fNavBtn.setAccessible(true);
            final ImageButton btnToolbarButton = (ImageButton) fNavBtn.get(toolbar);
            ObjectAnimator animator = ObjectAnimator.ofFloat(btnToolbarButton, View.ROTATION, 0);
            animator.setDuration(400);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    String angle = valueAnimator.getAnimatedValue().toString();
                    if (Float.parseFloat(angle) <= 90) {
                        toolbar.setNavigationIcon(R.drawable.ic_drawer_m);
                        isBackShow = false;
                    }
                }
            });
            animator.start();
        }catch (NoSuchFieldException e){
            e.printStackTrace();
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
    }
}
