/*
 * Shows an event as the first page of a stack of pages inside a pager that the user cannot swipe.
 * An inner link in a page's HTML asks the server for a news item or event, and the reply is pushed
 * as a new page. Back pops the stack. Each page records its item in its tag, and the fields nib,
 * titleForShare and urlForShare follow whichever page is on top, so back must refresh them. The
 * attendance button, the share menu and the title work from that top page or from the fragment's
 * original event.
 */
package ru.ralrovik.app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import ru.ralrovik.app.MainActivity;
import ru.ralrovik.app.R;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.News;
import ru.ralrovik.app.api.Entity.NewsDataResponse;
import ru.ralrovik.app.api.Entity.SendActionResponce;
import ru.ralrovik.app.api.Entity.YaEvent;
import ru.ralrovik.app.api.Entity.YaEventDataResponse;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.custom.ViewPagerWithoutSwipe;
import ru.ralrovik.app.events.ErrorMessageEvent;
import ru.ralrovik.app.events.ShowToastEvent;
import ru.ralrovik.app.interfaces.HelperFragmentInterface;
import ru.ralrovik.app.interfaces.SupportOnActionInterface;
import ru.ralrovik.app.interfaces.SupportOptionMenuInterface;
import ru.ralrovik.app.interfaces.TitleAndBodyAccessor;
import ru.ralrovik.app.utils.DateTimeHelper;
import ru.ralrovik.app.utils.Flurry;
import ru.ralrovik.app.utils.UIHelper;

public class EventViewFragment extends Fragment
        implements SupportOnActionInterface, SupportOptionMenuInterface, HelperFragmentInterface {

    /**
     * When true, the attendance button is hidden on every page and the title names the event's
     * year.
     */
    private boolean archive;
    /**
     * The event of the first page. The Facebook and VK share items and the archive title read it,
     * not the page on screen.
     */
    private YaEvent event;
    private ScreenSlidePagerAdapter adapter = null;
    private RestAPI api = null;
    /**
     * Set in onCreateView; show, removeView and onBackPressed need it.
     */
    private ViewPagerWithoutSwipe mPager = null;
    /**
     * Kept from onCreateView so that show can build pages later, when a server reply arrives.
     */
    private LayoutInflater mInflater = null;
    private String urlForShare = "";
    private String titleForShare = "";
    /**
     * Id of the item on the top page; empty until the first show.
     */
    private String nib = "";

    /**
     * Only effective before onCreate; newInstance calls it together with the bundle.
     */
    public void setArchive(boolean archive) {
        this.archive = archive;
    }

    public void setEvent(YaEvent event) {
        this.event = event;
    }

    /**
     * The event and the archive flag go in the fields and in the bundle, from which onCreate takes
     * them back when the fragment is recreated (rotation, process restore).
     */
    public static EventViewFragment newInstance(final YaEvent event, final boolean archive) {

        EventViewFragment fragment = new EventViewFragment();

        fragment.setEvent(event);
        fragment.setArchive(archive);

        Bundle args = new Bundle();
        args.putSerializable("event.data", event);
        args.putBoolean("archive", archive);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * After recreation the fields start empty, so the event and the flag are read back from the
     * arguments; when newInstance just set them, the bundle is not read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (event == null) {
            event = (YaEvent) getArguments().getSerializable("event.data");
            archive = getArguments().getBoolean("archive");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // One layout hosts the pager; each page uses its own layout, inflated in show.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_news_view, container, false);

        mPager = (ViewPagerWithoutSwipe) rootView.findViewById(R.id.pager);

        // The inflater must be stored before loadFromBundle, because show inflates each page with
        // it.
        this.mInflater = inflater;

        // The adapter is attached before any page is added, so the first show can append to it and
        // select it.
        adapter = new ScreenSlidePagerAdapter();
        mPager.setAdapter(adapter);

        // Built here because it needs the attached activity; its listener feeds server replies
        // into show.
        initRestAPI();

        // Shows only the original event; pages opened from links earlier are not restored, because
        // the adapter keeps no state.
        loadFromBundle();

        return rootView;
    }

    private void onInnerLink(String url) {
        if (url != null) {
            String item = url.replace("innerlink://", "");
            if (item.startsWith("nid")) {
                String nid = item.replace("nid", "").trim();
                Flurry.getInstance().open_news_innerLink(nid);
                api.getNewsData(AuthSession.getInstance().getDeviceToken(), nid);
            } else if (item.startsWith("aid")) {
                String nid = item.replace("aid", "").trim();
                Flurry.getInstance().open_action_innerLink(nid);
                api.getEventsData(AuthSession.getInstance().getDeviceToken(), nid);
            }
        }
    }

    //загрузка данных
    private void loadFromBundle() {
        // Without an event nothing is shown, and the pager stays empty.
        if (event != null) {
            show(event.getNid(), event, true);
        }
    }

    /**
     * Builds one page for the item and pushes it on top of the stack. Share texts and nib change
     * before the page exists, so they refer to this item from here on.
     */
    private void show(final String nid, TitleAndBodyAccessor item, boolean putInHistory) {
        Flurry.getInstance().show_actionItem(nid);
        setItemOnScreen(nid, item);

        final String bodyData = item.getBody();
        String title = item.getTitle();

        View _root = mInflater.inflate(R.layout.activity_event_view, null);
        // The page keeps its item, so that back can take up its id and share texts again.
        _root.setTag(item);

        TextView _title = (TextView) _root.findViewById(R.id.textViewYaTitle);
        _title.setText(title);

        TextView _subtitle = (TextView) _root.findViewById(R.id.textViewYaSubTitle);
        _subtitle.setText(item.getSubTitle());

        // Only event types 1 and 4 get a picture; for the rest the image view is removed from the
        // layout. Both the check and the picture are the shown item's.
        if (item.getType() == 1 || item.getType() == 4) {
            ImageView imageView = (ImageView) _root.findViewById(R.id.imageViewYaImage);
            Picasso.with(getActivity()).load(((News) item).getPicture()).placeholder(R.drawable.placeholder_660x350).into(imageView);
        } else {
            _root.findViewById(R.id.imageViewYaImage).setVisibility(View.GONE);
        }

        TextView date = (TextView) _root.findViewById(R.id.ya_date);
        date.setText(DateTimeHelper.pubDateToDay(item.getPubdate()));

        TextView month = (TextView) _root.findViewById(R.id.ya_date_mounth);
        month.setText(DateTimeHelper.pubDateToMonth(item.getPubdate()));

        // The page body is the event.html asset with its @body marker replaced by the prepared
        // item body.
        String body = UIHelper.readTxtFromAssets(getActivity(), "event.html").replace("@body", UIHelper.prepareBodyData(bodyData));

        final TextView iGo = (TextView) _root.findViewById(R.id.eventViewIGo);
        // The button shows and toggles the shown item's own flag; a news page starts with none.
        final YaEvent shown = item instanceof YaEvent ? (YaEvent) item : new YaEvent();
        iGo.setTag(shown);
        if (shown.getAction_go() == 1) {
            iGo.setText(getString(R.string.events_text_igo));
            iGo.setTextAppearance(getActivity(), R.style.ya_view_button_green);
            iGo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_go_green), null, null, null);
        } else {
            iGo.setText(getString(R.string.events_text_go));
            iGo.setTextAppearance(getActivity(), R.style.ya_view_button);
            iGo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_go), null, null, null);
        }
        // The listener returns false in every case, so the touch is never consumed. It only
        // switches the button's look, the item's flag and the server state.
        iGo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                // Only a finger lifted on the button counts, not a gesture that began there.
                if (motionEvent.getAction() != MotionEvent.ACTION_UP || motionEvent.getX() < 0 || motionEvent.getY() < 0
                        || motionEvent.getX() > v.getWidth() || motionEvent.getY() > v.getHeight()) return false;
                MainActivity activity = (MainActivity) getActivity();
                // With the flag at 0 the user goes: the activity shows its dialog, or, when the
                // user chose not to see it, iGoEvent marks the top page at once. Otherwise the
                // else branch cancels: it sets the flag to 0 and sends "0".
                if (shown.getAction_go() == 0) {
                    if (!AuthSession.getInstance().isDontShowDialog()) {
                        activity.showIGoDialog(nib);
                    } else {
                        iGoEvent(nib);
                        ((TextView) v).setText(getString(R.string.events_text_igo));
                        ((TextView) v).setTextAppearance(getActivity(), R.style.ya_view_button_green);
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_go_green), null, null, null);
                    }
                } else {
                    ((TextView) v).setText(getString(R.string.events_text_go));
                    ((TextView) v).setTextAppearance(getActivity(), R.style.ya_view_button);
                    ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_go), null, null, null);
                    shown.setAction_go(0);
                    // Sends nib, the id of the page on top when the button is tapped, not the id
                    // of the item stored in shown.
                    api.sendActionGo(AuthSession.getInstance().getDeviceToken(), nib, "0");
                }

                return false;
            }
        });

        // Hidden after the listener is set, so archived events keep the wiring but offer no
        // button.
        if (archive) iGo.setVisibility(View.GONE);


        WebView webview = initWebViewForPage(_root);
        // A null base URL loads the body as plain data. Links inside it are sent to webClient.
        webview.loadDataWithBaseURL(null, body, "text/html", null, null);

        // Adding and then notifying lets the pager count the new page before it is selected.
        this.adapter.getPages().add(_root);
        this.adapter.notifyDataSetChanged();

        // Selects the new last page, with animation; for example, the third page pushed has index
        // 2. runOnUiThread runs at once when already on the UI thread and posts the call
        // otherwise.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPager.setCurrentItem(adapter.getPages().size() - 1, true);
            }
        });

    }

    private void setItemOnScreen(String nid, TitleAndBodyAccessor item) {
        // Html.fromHtml turns the markup into plain text, so the teaser and the link end up on
        // separate lines of the shared text.
        urlForShare = Html.fromHtml(item.getTeaser() + "<br>" + item.getHref()).toString();
        titleForShare = Html.fromHtml(item.getTitle()).toString();
        // Holds the id of the page on screen (back sets it again). The attendance button and sharing
        // both use it.
        this.nib = nid;
    }

    //установка браузера на страницу
    private WebView initWebViewForPage(View _root) {
        // Called once per page, because each page has its own WebView.
        WebView webview = (WebView) _root.findViewById(R.id.webview);
        // The body is the server's HTML: scripts stay for what it embeds, local files and plugins
        // are of no use to it.
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setPluginState(WebSettings.PluginState.OFF);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(webClient);

        return webview;
    }

    //обработчик переходов
    private WebViewClient webClient = new WebViewClient() {
        // Returns true for every URL, so the WebView never leaves its page. Inner links stay in
        // the app, and other links open outside unless the API reports a connection error, in
        // which case a toast shows that error.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //переход на новость или акцию
            if (url.startsWith("innerlink://")) {
                onInnerLink(url);
            } else {
                if (api.getConnectionError() != null) {
                    EventBus.getDefault().post(new ShowToastEvent(api.getConnectionError()));
                } else {
                    //открываем ссылку во внешнем приложении
                    UIHelper.runUrlViewActivityChooser(getActivity(), url);
                }

            }
            return true;
        }

        // Adds nothing to the default behaviour.
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);


        }
    };

    //загрузка данных о новости, акции
    private void initRestAPI() {
        // A listener method with nothing of its own only calls its super; server errors are posted
        // on the event bus as error messages.
        api = new RestAPI(new ResponseListener() {

            @Override
            public void onError(String error) {
                super.onError(error);
                EventBus.getDefault().post(new ErrorMessageEvent(error));
            }

            @Override
            public void onGetNewsData(NewsDataResponse response) {
                super.onGetNewsData(response);
                // A reply that comes after the user left the screen is dropped.
                if (isAdded()) show(response.getResult().getNews_data().getNid(), response.getResult().getNews_data(), true);
            }

            @Override
            public void onGetEventsData(YaEventDataResponse response) {
                super.onGetEventsData(response);
                if (isAdded()) show(response.getResult().getAction_data().getNid(), response.getResult().getAction_data(), true);
            }

            @Override
            public void onSendIGo(SendActionResponce response) {
                super.onSendIGo(response);
            }
        }, getActivity());
    }


    //Внутренний адаптер страниц
    private class ScreenSlidePagerAdapter extends PagerAdapter {

        /**
         * The page stack; index 0 is the original event and the last index is the page on screen.
         */
        private final List<View> pages;

        ScreenSlidePagerAdapter() {
            this.pages = new ArrayList<View>();
        }

        public List<View> getPages() {
            return pages;
        }

        /**
         * Returns the stored view for the position; the adapter never inflates anything itself.
         */
        @Override
        public Object instantiateItem(View collection, int position) {
            View v = this.pages.get(position);
            ((ViewPager) collection).addView(v, 0);
            return v;
        }

        /**
         * The view leaves the pager but stays in pages, so it can be added again later.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Matches by equality, since the object returned for each position is the page view
         * itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * Restoring and saving do nothing, so the pager keeps no pages across recreation.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    /**
     * The adapter is detached and attached again so that the pager drops all its attached views
     * and asks for them anew. A plain notifyDataSetChanged would leave the removed view shown,
     * because getItemPosition is not overridden and the default keeps every position.
     */
    public void removeView(int defunctPage) {
        this.mPager.setAdapter(null);
        this.adapter.getPages().remove(defunctPage);
        this.mPager.setAdapter(this.adapter);
    }

    private void updateBackButtons() {
        // Only on API levels above 18 does the up arrow show the stack depth: one page shows a
        // plain arrow, two to five show numbered icons, and any other count shows back_many.
        if (Build.VERSION.SDK_INT > 18) {
            MainActivity main = (MainActivity) getActivity();
            if (this.adapter.getPages().size() == 1)
                main.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);
            else if (this.adapter.getPages().size() == 2)
                main.getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_2);
            else if (this.adapter.getPages().size() == 3)
                main.getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_3);
            else if (this.adapter.getPages().size() == 4)
                main.getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_4);
            else if (this.adapter.getPages().size() == 5)
                main.getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_5);
            else
                main.getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_many);
        }
    }

    //шаринг текущей страницы
    public void shareLink() {
        // Shares the texts set by setItemOnScreen, so it covers the page on top, not necessarily
        // the original event.
        Flurry.getInstance().send_share(nib);
        UIHelper.shareTextUrl(getActivity(), titleForShare, urlForShare);
    }

    @Override
    public void createOptionMenu(Menu menu) {
        // The Facebook and VK items appear only when their links are non-empty, and plain sharing
        // always appears.
        if (!event.getFb_link().isEmpty())
            menu.add(Menu.NONE, MainActivity.SHARE_FB_MENU_ID, Menu.NONE, R.string.share_link_fb)
                    .setIcon(R.drawable.ic_share_fb)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        if (!event.getVk_link().isEmpty())
            menu.add(Menu.NONE, MainActivity.SHARE_VK_MENU_ID, Menu.NONE, R.string.share_link_vk)
                    .setIcon(R.drawable.ic_share_vk)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, MainActivity.SHARE_MENU_ID, Menu.NONE, R.string.share_link)
                .setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Returns false for ids other than the three share items, so the caller can handle them.
     */
    @Override
    public boolean handleMenuAction(int menuid) {
        boolean handled = true;
        if(menuid==MainActivity.SHARE_MENU_ID)
            shareLink();
        else if (menuid==MainActivity.SHARE_FB_MENU_ID)
            UIHelper.runUrlViewActivityChooser(getActivity(), event.getFb_link());
        else if (menuid==MainActivity.SHARE_VK_MENU_ID)
            UIHelper.runUrlViewActivityChooser(getActivity(), event.getVk_link());
        else
            handled = false;
        return handled;
    }

    @Override
    public boolean onBackPressed() {
        // With a single page the stack is not popped and false is returned, so back is left to the
        // caller.
        if (this.adapter.getPages().size() > 1) {//go back
            final int itemCount = adapter.getPages().size();
            // For example, with 3 pages, index 2 is removed and page index 1 is selected.
            removeView(itemCount - 1);
            final int lastIndexToShow = adapter.getPages().size() - 1;
            // The page shown again gives back its id and share texts.
            News item = (News) adapter.getPages().get(lastIndexToShow).getTag();
            // Without this, sharing and the attendance button would still use the id of the page
            // just removed.
            setItemOnScreen(item.getNid(), item);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPager.setCurrentItem(lastIndexToShow, true);
                }
            });
            return true;
        }
        return false;
    }

    @Override
    public String getTitle() {
        String title = getString(R.string.title_activity_event_view);
        // In archive mode the string's %s becomes the year of the original event's publication
        // date.
        if (archive) {
            title = getString(R.string.title_activity_event_view_arc);
            title = title.replace("%s", String.valueOf(DateTimeHelper.pubDateToYear(event.getPubdate())));
        }
        return title;
    }

    @Override
    public void iGoEvent(String nid) {
        // Updates the button on the last page of the stack, sends "1" for the given id and marks
        // that page's item as attended.
        final int current = adapter.getPages().size() - 1;
        // The button's tag is the YaEvent set in show, so the cast below holds for every page,
        // news pages included.
        final TextView iGo = (TextView) adapter.getPages().get(current).findViewById(R.id.eventViewIGo);
        iGo.setText(getString(R.string.events_text_igo));
        iGo.setTextAppearance(getActivity(), R.style.ya_view_button_green);
        iGo.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_go_green), null, null, null);
        api.sendActionGo(AuthSession.getInstance().getDeviceToken(), nid, "1");
        ((YaEvent) iGo.getTag()).setAction_go(1);
    }
}
