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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import ru.ralrovik.app.MainActivity;
import ru.ralrovik.app.R;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.News;
import ru.ralrovik.app.api.Entity.NewsDataResponse;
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
import ru.ralrovik.app.utils.Flurry;
import ru.ralrovik.app.utils.UIHelper;

/**
 * Класс предназначен для вывода информации о новостях и ее HTML представлении, поддерживает применение перелистывания страниц
 */
public class NewsViewFragment extends Fragment implements SupportOnActionInterface, SupportOptionMenuInterface, HelperFragmentInterface {
    /**
     * Ключи для данных новости и события
     */
    private static final String EXTRA_NEWS_DATA = "news.data";
    private static final String EXTRA_EVENT_DATA = "event.data";
    /**
     * Тег для логирования
     */
    private static final String LOG_TAG = "HtmlViewActivity";
    /**
     * Адресная строка для Share
     */
    private String urlForShare = "";
    /**
     * Название для Share
     */
    private String titleForShare = "";
    /**
     * Текущий идентификатор страницы (используется в функциях аналитики)
     */
    private String nib = "";

    /**
     * Адаптор для итерации страниц
     */
    private ScreenSlidePagerAdapter adapter = null;
    private RestAPI api = null;
    /**
     * Пейджер для страниц с новостями
     */
    private ViewPagerWithoutSwipe mPager = null;

    private News news;

    /**
     * Сеттер для объекта представляющего новость
     *
     * @param news объект с данными о новости
     */
    public void setNews(News news) {
        this.news = news;
    }

    /**
     * Инфлейтер для создания страниц
     */
    private LayoutInflater mInflater = null;

    /**
     * Стандартный конструктор для объекта Fragment
     */
    public NewsViewFragment() {
    }

    /**
     * Вспомогательный коллбэки для обработки нажатий на ссылки внутри страницы
     */
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Inner links are handled in the app and open a new page in this pager. Any other URL
            // goes to an external chooser, or to a toast when the API reports a connection error.
            if ( url.startsWith("innerlink://") ) {
                onInnerLink(url);
            } else {
                if (api.getConnectionError()!=null) {
                    EventBus.getDefault().post(new ShowToastEvent(api.getConnectionError()));
                } else {
                    UIHelper.runUrlViewActivityChooser(getActivity(), url);
                }
            }
            // Returning true means the WebView itself never navigates; every click is handled by
            // the branches above.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
        }
    };

    /**
     * Статический конструктор для генерации новых объектов данного класса
     *
     * @param news объект с данными новости
     * @return новый фрагмент
     */
    public static NewsViewFragment newInstance(News news) {
        // The news object is kept in a field and in the arguments bundle, from which loadFromBundle
        // takes it back when the fragment is recreated from saved state.
        NewsViewFragment fragment = new NewsViewFragment();

        fragment.setNews(news);

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_NEWS_DATA, news);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Создание представления фрагмента
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_news_view, container, false);

        mPager = (ViewPagerWithoutSwipe) rootView.findViewById(R.id.pager);

        mInflater = inflater;
        adapter = new ScreenSlidePagerAdapter();

        mPager.setAdapter(adapter);

        // The API must exist before the first page is built, because links in that page call it.
        // mInflater and adapter are set above for the same reason, since show uses both.
        initRestAPI();
        loadFromBundle();

        return rootView;
    }


    /**
     * Вспомогательный метод для получения и настройки WebView страницы
     */

    private WebView initWebViewForPage(View v) {
        WebView webview = (WebView) v.findViewById(R.id.webview);
        // The body is the server's HTML: scripts stay for what it embeds, local files and plugins
        // are of no use to it.
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setPluginState(WebSettings.PluginState.OFF);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setWebViewClient(webClient);
        return webview;
    }

    /**
     * Показывает новость, переданную при создании фрагмента
     */
    private void loadFromBundle(){
        if(news==null) news = (News) getArguments().getSerializable(EXTRA_NEWS_DATA);
        if(news!=null) {
                show(news.getNid(), news, true);
        }
    }

    /**
     * Вспомогательный метод для загрузки данных с применением класса RestAPI
     */
    private void initRestAPI() {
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

        }, getActivity());
    }

    /**
     * Добавляет новую страницу с HTML представлением элемента и переходит к ней
     *
     * @param nid          идентификатор показываемого элемента
     * @param item         элемент с заголовком и текстом
     * @param putInHistory Флаг, поле не используется
     */
    private void show(String nid, TitleAndBodyAccessor item, boolean putInHistory) {

        Flurry.getInstance().show_newsItem(nid);
        setItemOnScreen(nid, item);

        String bodyData = item.getBody();
        String title = item.getTitle();
        // The asset template's "@title" is replaced first, then "@body". The body is passed
        // through UIHelper.prepareBodyData, while the title goes in as given.
        String body = UIHelper.readTxtFromAssets(getActivity(), "news_event.html")
                .replace("@title", title)
                .replace("@body", UIHelper.prepareBodyData(bodyData));

        View v = mInflater.inflate(R.layout.news_web_view, null);
        // The page keeps its item, so that back can take up its id and share texts again.
        v.setTag(item);

        WebView webview = initWebViewForPage(v);
        webview.loadDataWithBaseURL(null, body, "text/html", null, null);
        // Every call appends a new page and never replaces one, so each followed inner link
        // deepens the stack that onBackPressed unwinds one page at a time.
        adapter.getPages().add(v);
        adapter.notifyDataSetChanged();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // On the UI thread runOnUiThread runs the switch at once; from another thread it
                // is queued. Either way the index is read when the switch runs, so it targets the
                // page just added, e.g. index 2 once three pages exist.
                mPager.setCurrentItem(adapter.getPages().size() - 1, true);
            }
        });
    }

    /**
     * Запоминает идентификатор и тексты для Share страницы на экране
     */
    private void setItemOnScreen(String nid, TitleAndBodyAccessor item) {
        // Html.fromHtml turns the markup into plain text, so the "<br>" becomes a newline; a
        // teaser "A" and href "B" give "A\nB" as the shared text.
        urlForShare = Html.fromHtml(item.getTeaser() + "<br>" + item.getHref()).toString();
        titleForShare = Html.fromHtml(item.getTitle()).toString();

        nib = nid;
    }

    /**
     * Вспомогательный метод для смены иконки навигации в тулбаре в зависимости от числа открытых страниц
     */
    private void updateBackButtons() {
        if (Build.VERSION.SDK_INT > 18) {

            MainActivity main = (MainActivity) getActivity();
            if (adapter.getPages().size() == 1) {
                main.getToolBar().setNavigationIcon(R.drawable.ic_arrow_back);
            } else
                if (adapter.getPages().size() == 2) {
                    main.getToolBar().setNavigationIcon(R.drawable.ic_back_2);
                } else
                    if (adapter.getPages().size() == 3) {
                        main.getToolBar().setNavigationIcon(R.drawable.ic_back_3);
                    } else
                        if (adapter.getPages().size() == 4) {
                            main.getToolBar().setNavigationIcon(R.drawable.ic_back_4);
                        } else
                            if (adapter.getPages().size() == 5) {
                                main.getToolBar().setNavigationIcon(R.drawable.ic_back_5);
                            } else {
                                main.getToolBar().setNavigationIcon(R.drawable.ic_back_many);
                            }
        }
    }

    /**
     * Приостанавливает WebView последней страницы
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter.getCount() > 0) {
            // This looks the WebView up again through the page helper, which also reapplies its
            // settings and client before pausing it. Only the last page in the list is paused, and
            // only when at least one page exists.
            WebView webview = initWebViewForPage(adapter.getPages().get(adapter.getCount() - 1));
            webview.onPause();
        }
    }

    /**
     * Возобновляет WebView последней страницы, приостановленный в onPause
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter.getCount() > 0) {
            WebView webview = (WebView) adapter.getPages().get(adapter.getCount() - 1).findViewById(R.id.webview);
            webview.onResume();
        }
    }

    /**
     * Метод для удаления страницы по индексу
     */
    public void removeView(int defunctPage) {
        // Detaching and reattaching the adapter makes the pager rebuild every page. The adapter
        // does not override getItemPosition, so PagerAdapter's default reports each page as
        // unchanged, and notifyDataSetChanged alone would leave the removed view on screen.
        // defunctPage must be a valid index into pages.
        mPager.setAdapter(null);
        adapter.getPages().remove(defunctPage);
        mPager.setAdapter(adapter);
    }

    /**
     * Callback для обработки внутренней ссылки на странице
     *
     * @param url параметры внутренней ссылки
     */
    private void onInnerLink(String url) {
        if (url != null) {
            String item = url.replace("innerlink://","");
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

    /**
     * Установка заголовка фрагмента
     */
    private void updateTitleString(String title) {
        MainActivity main = (MainActivity) getActivity();
        if (main.getActionBar() != null) {
            main.getActionBar().setTitle(title);
        }
    }

    /**
     * Callback оповещения о переходе к событию
     */
    @Override
    public void iGoEvent(String nib) {
    }

    /**
     * Callback при вызове меню Share для данного Fragment
     *
     * @param menuid id выбранного пункта меню
     * @return true, если действие обработано
     */
    @Override
    public boolean handleMenuAction(int menuid) {
        boolean handled = false;

        switch (menuid) {
            case MainActivity.SHARE_MENU_ID:
                shareLink();
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Callback для обработки нажатия на кнопку Back внутри MainActivity
     */
    @Override
    public boolean onBackPressed() {
        boolean consumed = true;

        // With one page or none, back is left unconsumed so the activity handles it; the first
        // page is never removed here.
        if (adapter.getPages().size() <= 1) {
            consumed = false;
        } else {
            final int itemCount = adapter.getPages().size();
            removeView(itemCount - 1);
            // The index is read after removeView, so with three pages the pager returns to index
            // 1.
            final int lastIndexToShow = adapter.getPages().size() - 1;
            // The page shown again gives back its id and share texts.
            News item = (News) adapter.getPages().get(lastIndexToShow).getTag();
            setItemOnScreen(item.getNid(), item);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPager.setCurrentItem(lastIndexToShow, true);
                }
            });
        }
        return consumed;
    }

    /**
     * Callback для добавления кнопки Share в заголовок
     *
     * @param menu объект текущего меню
     */
    @Override
    public void createOptionMenu(Menu menu) {
        menu.add(Menu.NONE, MainActivity.SHARE_MENU_ID, Menu.NONE, R.string.share_link)
                .setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    /**
     * Вспомогательный внутренний класс для постраничной отрисовки данных
     */
    private class ScreenSlidePagerAdapter extends PagerAdapter {
        private final List<View> pages;

        private ScreenSlidePagerAdapter() {
            super();
            pages = new ArrayList<View>();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Each page view is created once in show and kept in pages. The pager only attaches
            // and detaches it, so a page keeps its loaded content.
            View v = pages.get(position);
            ((ViewPager) container).addView(v, 0);
            return v;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are their own keys: instantiateItem returns the view itself.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, so pages do not survive recreation.
            return null;
        }

        public List<View> getPages() {
            return pages;
        }
    }

    /**
     * Вспомогательный метод для шаринга ссылки через Intent
     */
    public void shareLink(){
        Flurry.getInstance().send_share(nib);
        UIHelper.shareTextUrl(getActivity(), titleForShare, urlForShare);
    }

    @Override
    public String getTitle() {
        return getString(R.string.title_activity_news_view);
    }
}
