/*
 * Renders an HTML string into styled text on a TextView through a fluent builder. setHtml renames
 * several standard tags to custom names, so Html.fromHtml hands them to StyledTagHandler, which
 * applies fonts, sizes, colours, bullets and indents. into() can also attach an image getter,
 * which decodes inline data images and loads other images in the background into placeholders. It
 * can also swap each URLSpan for a clickable span that routes links to the app's own host in-app
 * and opens other links in a browser. Call create, then setHtml, then the optional enable/listener
 * methods, and into last.
 */
package com.st.stlifeaugmented.router;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.XMLReader;

import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.ui.CustomTypefaceSpan;

/**
 * Instances come only from create(); each flag stays false until its enabling method is called.
 */
public class RichTextBuilder {

    private Context context;
    /**
     * Markup after the tag renaming done by setHtml and enableStrong; into() parses it as it
     * stands then.
     */
    private String html;
    private boolean imagesEnabled;
    private boolean strongEnabled;
    private boolean linkClicksEnabled;
    private ClickableSpan linkClickListener;

    private RichTextBuilder(Context context) {
        imagesEnabled = false;
        strongEnabled = false;
        linkClicksEnabled = false;
        this.context = context;
    }

    /**
     * Copies the parsed text into a mutable builder and replaces every URLSpan found across its
     * whole length.
     */
    private static SpannableStringBuilder applyLinkClicks(Context context, Spanned spanned, ClickableSpan onClicked) {
        SpannableStringBuilder out = new SpannableStringBuilder(spanned);
        URLSpan[] urlSpans = out.getSpans(0, spanned.length(), URLSpan.class);

        for (URLSpan span : urlSpans) {
            replaceLinkSpan(context, out, span, onClicked);
        }

        return out;
    }

    public static RichTextBuilder create(Context context) {
        return new RichTextBuilder(context);
    }

    /**
     * Skips the first character, then strips leading and trailing whitespace
     *
     * @param text The CharSequence to clean up
     * @return A new CharSequence, free of leading and trailing whitespace
     */
    private static CharSequence trimWhitespace(Spanned text) {
        // The first do-while step skips index 0, the joiner that setHtml prepends. Example: for
        // joiner + "  Hi \n" (length 7), from moves 1→2→3 ('H') and to moves 6→5→4 ('i'), then
        // becomes 5, so the result is "Hi".
        if (text == null)
            return "";

        int from = 0, to;

        do {
            from++;
        } while (from < text.length() && Character.isWhitespace(text.charAt(from)));

        to = text.length();

        // The trailing scan stops at from, so text that is all whitespace after the joiner gives
        // an empty result.
        do {
            to--;
        } while (to >= from && Character.isWhitespace(text.charAt(to)));

        to++;

        return text.subSequence(from, to);
    }

    /**
     * Replaces a {@link URLSpan} of a {@link SpannableStringBuilder}.
     * <p/>
     * The existing span is removed and a new clickable one is placed in
     * its stead.
     */
    private static void replaceLinkSpan(final Context context, SpannableStringBuilder builder, final URLSpan span, final ClickableSpan clickListener) {
        // Range and flags are read before the old span is removed, so the new span occupies
        // exactly the same text.
        int spanStart = builder.getSpanStart(span);
        int spanEnd = builder.getSpanEnd(span);
        int flags = builder.getSpanFlags(span);

        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                try {
                    String link = span.getURL();
                    if (!link.startsWith("http"))
                        link = "http://" + link;

                    // A malformed link throws here and is caught below, so the click only prints a
                    // stack trace.
                    URL url = new URL(link);

                    if (!isOwnSiteUrl(link)) {
                        Logger.info("RichText", "link[" + link + "].ST=false => OPEN_IN_BROWSER");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(link));
                        Intent openInBrowser = Intent.createChooser(intent, "Select a browser");
                        // The chooser is started only when some activity can handle the plain view
                        // intent; otherwise the click does nothing.
                        if (intent.resolveActivity(context.getPackageManager()) != null)
                            context.startActivity(openInBrowser);

                        return;
                    }

                    Logger.info("RichText", "link[" + span.getURL() + "].ST=true");

                    // The path with its leading slash removed is split into segments for the
                    // router, e.g. "/a/b" becomes ["a","b"].
                    String path = url.getPath();
                    if (path == null) {
                        Logger.error("RichText", "link has no path: " + url);
                        return;
                    }

                    if (path.startsWith("/"))
                        path = path.substring(1);

                    String[] parts = path.split("/");
                    boolean routed = LinkRouter.route(parts);

                    // If the router does not handle the segments, the full URL is opened with a
                    // plain view intent instead.
                    if (!routed) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                        context.startActivity(intent);
                    }

                    // The caller's listener runs only for links to the app's own host, after
                    // routing; external links return earlier.
                    if (clickListener != null)
                        clickListener.onClick(view);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }, spanStart, spanEnd, flags);

        // Removing the original span ensures only the new clickable span reacts to taps.
        builder.removeSpan(span);
    }

    private static boolean isOwnSiteUrl(String link) throws MalformedURLException {
        URL url = new URL(link);
        String host = url.getHost();
        // This is a substring test on the host, so any host containing the fixed text counts as
        // the app's own.
        return host.contains("appsite.example");
    }

    private static String stripTrailingCrlf(String html) {
        // Only one trailing CRLF is removed; any further trailing line breaks are dropped later by
        // setHtml's global CRLF removal.
        if (html.endsWith("\r\n"))
            html = html.substring(0, html.length() - 2);
        return html;
    }

    /**
     * Needs setHtml to have run first, because it rewrites the stored markup. Renaming strong to
     * gras makes the handler style it instead of Html.fromHtml's built-in bold.
     */
    public RichTextBuilder enableStrong() {
        strongEnabled = true;
        html = html.replaceAll("<strong>", "<gras>");
        html = html.replaceAll("</strong>", "</gras>");
        return this;
    }

    public RichTextBuilder setLinkClickListener(ClickableSpan linkClickListener) {
        this.linkClickListener = linkClickListener;
        // Link replacement is turned on even when the listener is null; routing still happens and
        // only the callback is skipped.
        linkClicksEnabled = true;
        return this;
    }

    public RichTextBuilder setHtml(String html) {
        this.html = stripTrailingCrlf(html);
        // Renamed tags are unknown to Html.fromHtml, so their open and close events reach
        // StyledTagHandler. Matching is case-sensitive, so an upper-case tag such as <H2> is not
        // renamed.
        this.html = this.html.replaceAll("<h2>", "<title2>");
        this.html = this.html.replaceAll("</h2>", "</title2>");
        this.html = this.html.replaceAll("<h4>", "<title4>");
        this.html = this.html.replaceAll("</h4>", "</title4>");
        this.html = this.html.replaceAll("<ul>", "<listblock>");
        this.html = this.html.replaceAll("</ul>", "</listblock>");
        this.html = this.html.replaceAll("<li>", "<listitem>");
        this.html = this.html.replaceAll("</li>", "</listitem>");
        // A break before each image makes the image start on its own line.
        this.html = this.html.replaceAll("<img", "<br><img");
        // Source line breaks and tabs are removed so that only tags decide where lines break.
        this.html = this.html.replaceAll("\r\n", "");
        this.html = this.html.replaceAll("\t", "");
        // Gives the parsed text a leading character, which trimWhitespace later drops by starting
        // at index 0 + 1.
        this.html = "&zwj;" + this.html;

        return this;
    }

    /**
     * Parses first, then replaces links, then trims. The trim comes last so span offsets from
     * parsing stay valid while links are replaced.
     */
    public void into(TextView textView) {
        HtmlImageGetter imageGetter = null;
        // The getter keeps the TextView so that images loaded later can refresh it.
        if (imagesEnabled)
            imageGetter = new HtmlImageGetter(textView, context);


        Spanned styled = Html.fromHtml(html, imageGetter, new StyledTagHandler(context, strongEnabled));
        if (linkClicksEnabled)
            styled = RichTextBuilder.applyLinkClicks(context, styled, this.linkClickListener);

        CharSequence trimmed = RichTextBuilder.trimWhitespace(styled);
        textView.setText(trimmed);
    }

    public RichTextBuilder enableImages() {
        imagesEnabled = true;
        return this;
    }

    /**
     * Draws nothing until ImageLoadTask fills in drawable; until then its bounds stay empty, so it
     * takes no space.
     */
    public static class PlaceholderDrawable extends BitmapDrawable {
        protected Drawable drawable;

        @Override
        public void draw(final Canvas canvas) {
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    public static class HtmlImageGetter implements Html.ImageGetter {
        View view;
        Context context;

        HtmlImageGetter(View target, Context context) {
            this.context = context;
            this.view = target;
        }

        @Override
        public Drawable getDrawable(String url) {
            if (url.matches("data:image.*base64.*")) {
                // Removes the data-URI prefix up to the base64 marker and decodes the rest as the
                // image bytes.
                final String base64Value = url.replaceAll("data:image.*base64", "");
                byte[] data = Base64.decode(base64Value, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Drawable result = new BitmapDrawable(context.getResources(), bitmap);
                // Bounds must be set, otherwise the image span has no size in the text.
                result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
                return result;
            } else {
                final PlaceholderDrawable placeholderDrawable = new PlaceholderDrawable();
                // Any other source is resolved through ServerApi and fetched off the main thread,
                // while the empty placeholder is returned at once.
                final String imageUrl = ServerApi.UrlBuilder.rootUrl(url);

                new ImageLoadTask(placeholderDrawable).execute(imageUrl);
                return placeholderDrawable;
            }
        }

        @SuppressLint("StaticFieldLeak")
        public class ImageLoadTask extends AsyncTask<String, Void, Drawable> {


            PlaceholderDrawable placeholder;

            ImageLoadTask(PlaceholderDrawable placeholderDrawable) {
                this.placeholder = placeholderDrawable;
            }

            /**
             * Any failure, including a stream that yields no drawable, returns null, which leaves
             * the placeholder empty.
             */
            Drawable loadImage(String source) {
                try (InputStream is = (InputStream) new URL(source).getContent()) {
                    Drawable d = Drawable.createFromStream(is, "src");
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    return d;
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected Drawable doInBackground(String... params) {
                return loadImage(params[0]);
            }

            @Override
            protected void onPostExecute(Drawable result) {
                if (result == null)
                    return;

                // Filling the shared placeholder updates the drawable already embedded in the
                // displayed text.
                this.placeholder.drawable = result;
                this.placeholder.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());

                view.invalidate();
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    // Setting the same text again makes the TextView measure the layout again with
                    // the placeholder's new bounds.
                    textView.setText(textView.getText());
                }
            }
        }

    }

    /**
     * openTags maps each tag name to a stack of output offsets where its open tags began. lastTag
     * is the previous tag seen, whether opening or closing, and lets list handling tell nesting
     * apart.
     */
    public static class StyledTagHandler implements Html.TagHandler {

        private String lastTag;
        private HashMap<String, ArrayList<Integer>> openTags = new HashMap<>();

        private Context context;
        private boolean strongEnabled = false;

        private StyledTagHandler(Context context, boolean strongEnabled) {
            this.context = context;
            this.strongEnabled = strongEnabled;
        }

        /**
         * Counts open listblock tags; before any listblock has been seen, the map lookup yields
         * null and the depth is 0.
         */
        private int listDepth() {
            try {
                return openTags.get("listblock").size();
            } catch (NullPointerException e) {
                return 0;
            }
        }

        /**
         * Drops the most recent open offset for the tag; does nothing if the tag was never opened
         * or its stack is empty.
         */
        private void popTag(String tag) {
            if (openTags.containsKey(tag)) {
                ArrayList<Integer> positions = openTags.get(tag);

                int lastPosition = positions.size() - 1;
                if (lastPosition >= 0)
                    positions.remove(lastPosition);

                openTags.put(tag, positions);
            }
        }

        private void pushTag(String tag, int position) {
            ArrayList<Integer> positions;

            if (!openTags.containsKey(tag)) {
                positions = new ArrayList<>();
                openTags.put(tag, positions);
            } else {
                positions = openTags.get(tag);
            }

            positions.add(position);

            openTags.put(tag, positions);
        }

        private boolean isOpen(String tag) {
            return openTags.containsKey(tag) && openTags.get(tag).size() > 0;
        }

        /**
         * Callers must check isOpen first, since an absent or empty stack fails here.
         */
        private int lastOpenPosition(String tag) {
            ArrayList<Integer> positions = openTags.get(tag);
            return positions.get(positions.size() - 1);
        }

        /**
         * Applies the styles of the custom tags
         *
         * @param opening if open is true, this is the opening tag
         * @param tag     the html tag that was encountered
         * @param output  the editable text to render to
         * @param xmlr    xml reader
         */
        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlr) {
            try {
                // Tag names are compared in lower case, so the case of the source tag does not
                // matter.
                tag = tag.toLowerCase().trim();
            } catch (Exception e) {
            }

            // Every opening is pushed, including tags the switch ignores; each closing is popped
            // after the switch, so the case code still sees its own start offset.
            if (opening)
                pushTag(tag, output.length());

            switch (tag) {
                case "gras":
                    // Applies the heading font, a 1.25× size and a fixed colour, all from the open
                    // offset to the current end of output.
                    if (strongEnabled && !opening && isOpen(tag)) {
                        int from = lastOpenPosition(tag);

                        Typeface bold = Typeface.createFromAsset(context.getAssets(), "fonts/ITCAvantGardeStd-Bold.otf");
                        output.setSpan(new CustomTypefaceSpan("", bold), lastOpenPosition(tag), output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        output.setSpan(new RelativeSizeSpan(1.25f), from, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        output.setSpan(new ForegroundColorSpan(Color.parseColor("#39A9DC")), from, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case "title4":
                    if (!opening && isOpen(tag)) {
                        int from = lastOpenPosition(tag);

                        Typeface avantGarde = Typeface.createFromAsset(context.getAssets(), "fonts/ITCAvantGardeStd-Bold.otf");
                        output.setSpan(new CustomTypefaceSpan("", avantGarde), lastOpenPosition(tag), output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        output.setSpan(new ForegroundColorSpan(Color.parseColor("#001c51")), from, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    break;
                case "title2":
                    // After the spans are set, a line break is appended; exclusive-exclusive spans
                    // do not grow to cover it.
                    if (!opening && isOpen(tag)) {
                        int from = lastOpenPosition(tag);

                        Typeface lubalin = Typeface.createFromAsset(context.getAssets(), "fonts/lubalin-graph-book.ttf");
                        output.setSpan(new CustomTypefaceSpan("", lubalin), lastOpenPosition(tag), output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        output.setSpan(new RelativeSizeSpan(1.2f), from, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        output.setSpan(new ForegroundColorSpan(Color.parseColor("#39A9DC")), from, output.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                        output.append("\n");
                    }
                    break;
                case "listblock":
                    // Only an opening listblock does anything. The extra newline is added when the
                    // previous tag was a listitem, that is, when a nested list starts inside an
                    // item.
                    if (opening) {
                        output.append("\n");

                        if ("listitem".equals(lastTag))
                            output.append("\n");
                    }
                    break;
                case "listitem":
                    if (!opening && isOpen(tag)) {
                        int from = lastOpenPosition(tag);

                        // Empty items, whose start equals the current length, get no bullet and no
                        // newline.
                        if (from < output.length()) {
                            // If the item's last tag was a nested list closing, that list already
                            // ended the line, so only one newline is added.
                            if (!"listblock".equals(lastTag))
                                output.append("\n");

                            int indentPixels = 35;

                            // Indent is 35 px per extra nesting level: a top-level item (depth 1)
                            // gets 0, and an item of a list nested once (depth 2) gets 35.
                            int depth = this.listDepth() - 1;
                            int margin = depth * indentPixels;

                            output.append("\n");

                            // The margin and bullet spans cover the item's text plus the newlines
                            // just appended.
                            output.setSpan(new LeadingMarginSpan.Standard(margin, margin), from, output.length(), 0);

                            int bulletPixels = 35;
                            output.setSpan(
                                    new BulletSpan(bulletPixels, Color.parseColor("#D4007A")), from, output.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                            );
                        }
                    }
                    break;
            }

            if (!opening)
                popTag(tag);

            // Recorded after each event, so the next call can see whether it directly follows a
            // list or an item.
            this.lastTag = tag;
        }
    }
}
