/*
 * Static helpers that build each header variant and apply its content in one call. Each method
 * constructs the concrete view, whose constructor inflates its layout, then calls that view's
 * setter and returns it typed as BaseHeaderView.
 */
package com.ralverio.nasneaccess.header;

import android.content.Context;

public class HeaderViewFactory
{
    public static BaseHeaderView createIconView(final Context context, final int imageId)
    {
        // createIconView builds a ProgressHeaderView, so the header it returns also has the
        // loading indicator and device icons; imageId goes to its back icon.
        ProgressHeaderView view = new ProgressHeaderView(context);
        view.setResources(imageId);
        return view;
    }

    public static BaseHeaderView createButton(final Context context, final int buttonImageId,
            final String buttonText)
    {
        ButtonHeaderView view = new ButtonHeaderView(context);
        view.setButton(buttonImageId, buttonText);
        return view;
    }

    public static BaseHeaderView createIconTextView(final Context context, final int imageId,
            final String title, final int lineId)
    {
        IconTextHeaderView view = new IconTextHeaderView(context);
        view.setContent(imageId, title, lineId);
        return view;
    }

    public static BaseHeaderView createTextButton(final Context context, final String title,
            final String buttonText)
    {
        TextButtonHeaderView view = new TextButtonHeaderView(context);
        view.setTexts(title, buttonText);
        return view;
    }
}
