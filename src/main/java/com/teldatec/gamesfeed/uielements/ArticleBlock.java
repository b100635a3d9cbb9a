/*
 * Shows one article as a clickable block. The layout is inflated into the view itself, and the
 * credit and summary text come from the ArticleData given at construction. A click opens the
 * article's link with a view intent. The data object is kept so callers can read it back.
 */
package com.teldatec.gamesfeed.uielements;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldatec.gamesfeed.R;
import com.teldatec.gamesfeed.util.ArticleData;

public class ArticleBlock extends LinearLayout implements View.OnClickListener{

    private Context context;
    private ArticleData ad;

    public ArticleBlock(Context context)
    {
        super(context);
        this.context = context;
        init();
    }

    public ArticleBlock(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public ArticleBlock(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * ad must be assigned ahead of init(); swapping the two lines would leave this block showing
     * the layout text and not clickable.
     */
    public ArticleBlock(Context context, ArticleData data)
    {
        super(context);
        this.context = context;
        ad = data;
        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.articleblock, this);
        // Only the ArticleData constructor sets ad before init runs. Views built from XML or from
        // a bare Context keep the layout's own text and open no link.
        if(ad!=null)
        {
            TextView tvArticleCredit = (TextView) this.findViewById(R.id.tvArticleCredit);
            tvArticleCredit.setText(ad.getArticleCredit());
            TextView tvArticleSummary = (TextView) this.findViewById(R.id.tvArticleSummary);
            tvArticleSummary.setText(ad.getArticleSummary());
            this.setOnClickListener(this);
        }
    }

    /**
     * Returns null for blocks built from XML or from a bare Context.
     */
    public ArticleData getArticleData()
    {
        return ad;
    }

    /**
     * Registered as the click listener only when ad is set. Builds an ACTION_VIEW intent from the
     * parsed article link and starts it with the context given to the constructor.
     */
    public void onClick(View v)
    {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getArticleLink()));
        context.startActivity(browserIntent);
    }
}
