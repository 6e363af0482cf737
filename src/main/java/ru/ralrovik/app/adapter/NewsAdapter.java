/*
 * Turns each News entry into a list row and picks one of three layouts by the entry's type number.
 * Type 1 builds a large row with a picture, a styled title line and an HTML teaser. Type 2 builds
 * a compact row with a thumbnail and the title line, and any other type builds a text-only title
 * row. In every layout the title line combines the title, the subtitle and the publication day and
 * month through UIHelper and DateTimeHelper.
 */
package ru.ralrovik.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.ralrovik.app.R;
import ru.ralrovik.app.api.Entity.News;
import ru.ralrovik.app.utils.DateTimeHelper;
import ru.ralrovik.app.utils.UIHelper;

public class NewsAdapter extends FeedListAdapter<News> {

    public NewsAdapter(Context context, ArrayList<News> values) {
        super(context, values);
    }

    @Override
    protected View getViewForDataItem(News item) {
        View convertView;

        // A new view is inflated with no parent on every call; the switch only decides which
        // layout is used and which fields get filled.
        switch (item.getType()) {
            case 1: {
                /* Flag type is 1 */
                convertView = getLayoutInflater().inflate(R.layout.row_news_item_type1, null);
                ImageView imageViewNews1Image = (ImageView) convertView.findViewById(R.id.imageViewNews1Image);
                TextView textViewNews1Title = (TextView) convertView.findViewById(R.id.textViewNews1Title);
                TextView textViewNews1Text = (TextView) convertView.findViewById(R.id.textViewNews1Text);

                /* Get formatted SpannableString */
                textViewNews1Title.setText(UIHelper.createSpannableForNews(getContext(), item.getTitle(),
                        item.getSubtitle(), DateTimeHelper.pubDateToDayMonthNormal(item.getPubdate())));
                // The teaser is HTML markup, so Html.fromHtml turns the tags into styled text
                // instead of showing them literally.
                textViewNews1Text.setText(Html.fromHtml(item.getTeaser()));
                // Picasso shows the wide placeholder until the picture loads; an exception raised
                // while starting the request is printed, and the row is still returned without the
                // image.
                try {
                    Picasso.with(getContext()).load(item.getPicture()).placeholder(R.drawable.placeholder_660x350).into(imageViewNews1Image);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            case 2: {
                /* Flag type is 2 */
                convertView = getLayoutInflater().inflate(R.layout.row_news_item_type2, null);
                ImageView imageViewNews2Image = (ImageView) convertView.findViewById(R.id.imageViewNews2Image);
                TextView textViewNews2Title = (TextView) convertView.findViewById(R.id.textViewNews2Title);

                /* Get formatted SpannableString */
                textViewNews2Title.setText(UIHelper.createSpannableForNews(getContext(), item.getTitle(),
                        item.getSubtitle(), DateTimeHelper.pubDateToDayMonthNormal(item.getPubdate())));

                // Same loading as type 1, but with the square placeholder that matches the
                // thumbnail slot.
                try {
                    Picasso.with(getContext()).load(item.getPicture()).placeholder(R.drawable.placeholder_100x100).into(imageViewNews2Image);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            }
            // Any type other than 1 or 2, including unexpected values, falls back to this
            // text-only layout, so no picture request is made.
            default: {
                /* Flag type is 3 (or anything else) */
                convertView = getLayoutInflater().inflate(R.layout.row_news_item_type3, null);
                TextView textViewNews3Title = (TextView) convertView.findViewById(R.id.textViewNews3Title);

                /* Get formatted SpannableString */
                textViewNews3Title.setText(UIHelper.createSpannableForNews(getContext(), item.getTitle(),
                        item.getSubtitle(), DateTimeHelper.pubDateToDayMonthNormal(item.getPubdate())));
                break;
            }
        }

        return convertView;
    }

}
