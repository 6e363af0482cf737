package ru.ralrovik.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Pattern;

import ru.ralrovik.app.R;
import ru.ralrovik.app.api.HTTPHelper;
import ru.ralrovik.app.app.AppApplication;

/**
 * Вспомогательные методы для интерфейса: тексты строк ленты, шаринг и открытие ссылок, шаблоны
 * страниц, клавиатура и картинки для отправки.
 */
public class UIHelper {

    /**
     * Размер подзаголовка и даты относительно заголовка.
     */
    private static final float SMALL_TEXT = 0.8f;

    /**
     * Любой тег HTML: &lt;p&gt;, &lt;/a&gt;, &lt;br/&gt;, &lt;!-- ... --&gt;.
     */
    private static final Pattern HTML_TAG = Pattern.compile("<[a-zA-Z/!][^>]*>");

    /**
     * Текст строки новости: заголовок жирным, под ним подзаголовок и дата мельче и серым. Empty
     * parts get no line. Title and subtitle may hold HTML entities (&amp;quot; etc.); they are
     * shown decoded, as the share text shows them.
     */
    public static CharSequence createSpannableForNews(Context context, String title, String subtitle, String date) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int grey = ContextCompat.getColor(context, android.R.color.darker_gray);

        appendStyled(builder, plain(title), new StyleSpan(Typeface.BOLD));
        appendStyled(builder, plain(subtitle), new RelativeSizeSpan(SMALL_TEXT), new ForegroundColorSpan(grey));
        appendStyled(builder, date, new RelativeSizeSpan(SMALL_TEXT), new ForegroundColorSpan(grey));
        return builder;
    }

    private static String plain(String html) {
        return html == null ? "" : Html.fromHtml(html).toString().trim();
    }

    private static void appendStyled(SpannableStringBuilder builder, String text, Object... spans) {
        if (text == null || text.isEmpty()) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('\n');
        }
        int start = builder.length();
        builder.append(text);
        for (Object span : spans) {
            builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Поделиться текстом: ACTION_SEND text/plain через выбор приложения. title goes as the
     * subject and heads the chooser, text is the message itself.
     */
    public static void shareTextUrl(Activity activity, String title, String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(activity, share, activity.getString(R.string.share_link));
    }

    /**
     * Открыть ссылку во внешнем приложении (ACTION_VIEW через выбор приложения). An empty url does
     * nothing; one without a scheme ("vk.com/...") is taken as http.
     */
    public static void runUrlViewActivityChooser(Activity activity, String url) {
        if (activity == null || url == null || url.trim().isEmpty()) {
            return;
        }
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null) {
            uri = Uri.parse("http://" + url.trim());
        }
        startChooser(activity, new Intent(Intent.ACTION_VIEW, uri), "Открыть с помощью");
    }

    private static void startChooser(Activity activity, Intent intent, String title) {
        try {
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Текст файла из assets (UTF-8), "" если его не прочитать.
     */
    public static String readTxtFromAssets(Context context, String name) {
        try {
            return HTTPHelper.convertInputStreamToString(context.getAssets().open(name));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Тело для подстановки вместо "@body" в шаблон страницы. null gives "" (the caller's
     * String.replace would throw on null). A body holding no tag at all is plain text, as in an
     * answer to a message or a news item from a push: its line breaks become &lt;br&gt; so the
     * WebView keeps them. An HTML body is passed on as it is.
     */
    public static String prepareBodyData(String body) {
        if (body == null) {
            return "";
        }
        if (!HTML_TAG.matcher(body).find()) {
            return body.replace("\r\n", "\n").replace("\n", "<br>");
        }
        return body;
    }

    /**
     * Проверка формата e-mail (android.util.Patterns.EMAIL_ADDRESS).
     */
    public static boolean isEmailValid(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Скрыть клавиатуру, открытую для view.
     */
    public static void hideSoftwareKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Показать клавиатуру для view. It is asked for once the view has been laid out and focused
     * (callers focus it right after this call, from onResume).
     */
    public static void showSoftwareKeyboard(Context context, final View view) {
        if (context == null || view == null) {
            return;
        }
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Сохраняет снимок камеры в JPEG в кэш приложения (внешний, если есть, чтобы его мог открыть
     * просмотрщик).
     * @return путь к файлу или "", если сохранить не удалось
     */
    public static String saveBitmapToFile(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        File file = new File(getImageDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                return "";
            }
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            closeQuietly(out);
        }
    }

    private static File getImageDir() {
        AppApplication app = AppApplication.getInstance();
        File dir = null;
        if (app != null) {
            dir = app.getExternalCacheDir();
            if (dir == null) {
                dir = app.getCacheDir();
            }
        }
        if (dir == null) {
            dir = new File(System.getProperty("java.io.tmpdir"));
        }
        dir.mkdirs();
        return dir;
    }

    /**
     * Путь к файлу выбранной картинки: for a file:// uri its path, otherwise the MediaStore DATA
     * column of the uri. "" when there is none.
     */
    public static String convertMediaUriToPath(Activity activity, Uri uri) {
        if (uri == null) {
            return "";
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath() == null ? "" : uri.getPath();
        }
        String path = "";
        Cursor cursor = null;
        try {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = activity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0 && !cursor.isNull(column)) {
                    path = cursor.getString(column);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path == null ? "" : path;
    }

    /**
     * Показывает картинку из файла в imageView, уменьшенную (степенью двойки) до размера view,
     * или экрана, пока view не измерено, so a camera photo does not run out of memory.
     */
    public static void setFullImageFromFilePath(String path, ImageView imageView) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return;
        }

        DisplayMetrics metrics = imageView.getResources().getDisplayMetrics();
        int targetWidth = imageView.getWidth() > 0 ? imageView.getWidth() : metrics.widthPixels;
        int targetHeight = imageView.getHeight() > 0 ? imageView.getHeight() : metrics.heightPixels;

        int sampleSize = 1;
        // the largest power of two that still leaves the picture at least the target size
        while (targetWidth > 0 && targetHeight > 0
                && bounds.outWidth / (sampleSize * 2) >= targetWidth
                && bounds.outHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
            }
        }
    }
}
