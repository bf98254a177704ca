/*
 * Shows a library screen with two lists, documents and videos, loaded as JSON from server
 * endpoints and swapped by two toggle buttons. onResume registers two broadcast receivers, starts
 * the sync service, requests both lists (endpoints that take a token and user name outside
 * GuestActivity, public ones inside it) and schedules a repeating document refresh; onPause
 * cancels the refresh and unregisters the receivers. onLoaded routes each result by its cache file
 * name to loadVideos or loadDocuments, which replace an adapter's items on the UI thread. Tapping
 * a row opens a cached PDF or video if its file is recent enough against the item's "updated"
 * seconds, and otherwise starts a download; items with several files first show a NumberPicker
 * dialog. Broadcasts from the video downloader service rebind the video rows and, for a single
 * tapped download, close the progress dialog and open the video.
 */
package com.st.stlifeaugmented.library;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.st.stlifeaugmented.STApp;
import com.st.stlifeaugmented.activities.GuestActivity;
import com.st.stlifeaugmented.activities.PDFActivity;
import com.st.stlifeaugmented.activities.VideoActivity;
import com.st.stlifeaugmented.api.ServerApi;
import com.st.stlifeaugmented.background.SynchronisationService;
import com.st.stlifeaugmented.background.VideoBackgroundDownloaderService;
import com.st.stlifeaugmented.data.CacheManager;
import com.st.stlifeaugmented.data.DataLoader;
import com.st.stlifeaugmented.data.DataLoader.LoadPolicy;
import com.st.stlifeaugmented.data.DataLoader.LoadRequest;
import com.st.stlifeaugmented.data.DataLoader.LoadStatus;
import com.st.stlifeaugmented.receiver.VideoDownloadReceiver;
import com.st.stlifeaugmented.ui.BaseFragment;
import com.st.stlifeaugmented.ui.DialogUtils;
import com.st.stlifeaugmented.router.DateFormatter;
import com.st.stlifeaugmented.router.Logger;
import com.st.stlifeaugmented.router.PermissionUtils;
import com.st.stlifeaugmented.router.ToolbarHelper;
import com.stintegrity.android.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own DataLoader.DataCallback, so both list loads started in refreshLibrary
 * report back to onLoaded and onError here. It is also the click listener for the two mode buttons
 * and the download-all button.
 */
public class LibraryFragment extends BaseFragment implements DataLoader.DataCallback {
    /**
     * Which list the RecyclerView shows. setArguments sets it from the "DOC_TYPE" extra, and the
     * switch buttons update it.
     */
    public enum LibraryMode {
        DOCUMENT, VIDEO
    }

    private RecyclerView recyclerView;
    private Button docSwitchButton;
    private Button videoSwitchButton;
    /**
     * Shown and attached to the list only in video mode. It is hidden and detached again when the
     * document list is chosen.
     */
    private RecyclerViewHeader header;
    /**
     * Holds the download_all button. onCreateView wires that button to this fragment's onClick.
     */
    private View downloadAllHeader;

    private DocumentAdapter documentAdapter;
    private VideoAdapter videoAdapter;
    private Handler handler = new Handler();
    /**
     * Set after a download-all request is handed to the service. The next broadcast marked "last"
     * clears it instead of closing a dialog and opening a video, so a bulk download never
     * auto-plays anything.
     */
    private boolean downloadAllPending;

    /**
     * Receives progress broadcasts and rebinds the video rows so their buttons can switch to the
     * downloading state.
     */
    private VideoDownloadingReceiver videoDownloadingReceiver = new VideoDownloadingReceiver();
    /**
     * Receives finished-download broadcasts. It is registered with the filter that its parent
     * class's buildFilter returns.
     */
    private VideoDownloadReceiver videoDownloadedReceiver = new VideoDownloadedReceiver();

    /**
     * Created when a single video download starts from a row tap. VideoDownloadedReceiver closes
     * it on the broadcast marked "last" if no download-all is pending.
     */
    private ProgressDialog progressDialog;

    /**
     * Starts as DOCUMENT. onCreateView clicks the button that matches this value, so the chosen
     * mode is restored whenever the view is recreated.
     */
    private LibraryMode viewMode = LibraryMode.DOCUMENT;

    /**
     * This task reposts itself every 5000 ms and refreshes only the document list. It is started
     * in onResume() and removed in onPause().
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Rebinding re-runs the cache lookup in onBindViewHolder, so a row's open arrow
            // appears once its file reaches internal storage. Video rows are refreshed by the
            // download broadcasts instead.
            LibraryFragment.this.documentAdapter.notifyDataSetChanged();

            // Reposting the same Runnable keeps the loop alive until onPause removes it with
            // removeCallbacks.
            handler.postDelayed(this, 5000);
        }
    };

    /**
     * The date is in seconds since the epoch, because the file time is divided by 1000 before the
     * comparison. For example, with date 1500000000 a file modified at 1500000000999 ms gives
     * 1500000000, which is not greater, so the file is fetched again. One modified at
     * 1500000001000 ms opens.
     */
    private void openDocument(String url, int date, final String itemId, final String itemName) {
        // The file name derived from the URL is the cache key. onBindViewHolder looks up the same
        // name, and the same name is handed to PDFActivity.
        String filename = DataLoader.fileNameFromUrl(url);
        File file = CacheManager.findFile(filename, CacheManager.StorageLocation.INTERNAL);

        // if file updated after date of update, open the file
        if (file != null && file.exists() && file.lastModified() / 1000 > date) {
            Intent intent = new Intent(getContext(), PDFActivity.class);
            intent.putExtra("pdf_filename", filename);
            // Firebase analytics
            intent.putExtra("analytics_item_id", itemId);
            intent.putExtra("analytics_item_name", itemName);
            getActivity().startActivity(intent);
        }
        // document is older than update date, tell the user to wait and download the file again
        else {
            // The alert is shown and a network load is started for the file. Nothing opens when
            // the load finishes; the user taps again and the freshness check runs once more.
            DialogUtils.showAlert(getActivity(), R.string.library_not_downloaded_yet_wait);
            DataLoader.createLoader(getContext(), url, CacheManager.StorageLocation.INTERNAL, LoadPolicy.FROM_NETWORK_THEN_CACHE).start(new DataLoader.DataCallback() {
                @Override
                public void onLoaded(File file, byte[] bytes) {
                    // do nothing
                }

                @Override
                public void onError(LoadStatus loadStatus) {
                    // A Forbidden status signs the user out and goes back to the splash screen,
                    // matching the fragment's own onError.
                    if (loadStatus == LoadStatus.Forbidden) {
                        STApp.logoutAndRedirectToSplash(LibraryFragment.this.getActivity(), true);
                    } else {
                        DialogUtils.showAlert(LibraryFragment.this.getActivity(), R.string.error_data_load);
                    }
                }
            });
        }
    }

    /**
     * Passes only the cache file name, not a path, together with the analytics id and name.
     * Callers either checked that the external file is fresh or just received its
     * download-finished broadcast.
     */
    private void openVideo(String fileName, String itemId, String itemName) {
        Intent intent = new Intent(getContext(), VideoActivity.class);
        intent.putExtra("video_filename", fileName);
        // Firebase analytics
        intent.putExtra("analytics_item_id", itemId);
        intent.putExtra("analytics_item_name", itemName);
        getActivity().startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_library, container, false);
        Toolbar toolbar = fragmentView.findViewById(R.id.app_toolbar).findViewById(R.id.toolbar);

        // Scroll flags of the toolbar
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        // With SCROLL plus ENTER_ALWAYS, the toolbar scrolls away with the list and comes back as
        // soon as the user scrolls upward.
        params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

        // The guest screen uses a blue toolbar and the signed-in screen a pink one.
        ToolbarHelper.setBackgroundWithTitle(toolbar, R.string.library_title, getActivity() instanceof GuestActivity ? R.color.colorSTBlue : R.color.colorSTPink);
        ToolbarHelper.hideNavigation(toolbar);
        ToolbarHelper.setRightImage(toolbar, R.drawable.library_action_bar);

        recyclerView = fragmentView.findViewById(R.id.list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        header = fragmentView.findViewById(R.id.header);

        docSwitchButton = fragmentView.findViewById(R.id.switch_doc);
        // Both switch buttons and the download_all button go to this fragment's onClick, which
        // tells them apart by view id.
        docSwitchButton.setOnClickListener(this);

        videoSwitchButton = fragmentView.findViewById(R.id.switch_vid);
        videoSwitchButton.setOnClickListener(this);

        downloadAllHeader = fragmentView.findViewById(R.id.header_download_all);
        downloadAllHeader.findViewById(R.id.download_all).setOnClickListener(this);

        // Clicking the button for the saved mode sends setup through onClick, so the adapter,
        // header and selection state are set in one place. The buttons start unselected on a new
        // view, so the "already selected" guard does not block this first click.
        Button mode = (viewMode == LibraryMode.DOCUMENT ? docSwitchButton : videoSwitchButton);
        mode.callOnClick();

        return fragmentView;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both adapters are built here, once for each fragment instance, so they and their loaded
        // items outlive view recreation. onCreateView and the load callbacks expect them to be
        // non-null.
        super.onCreate(savedInstanceState);

        documentAdapter = new DocumentAdapter();
        videoAdapter = new VideoAdapter();
    }

    @Override
    public void setArguments(Bundle args) {
        // A null bundle keeps the current viewMode, which is DOCUMENT on a new instance.
        if (args == null) {
            return;
        }

        // The string must be a LibraryMode name. Enum.valueOf throws on null or on an
        // unknown name.
        viewMode = LibraryMode.valueOf(args.getString("DOC_TYPE"));
    }

    @Override
    public void onClick(final View view) {
        LibraryMode mode;
        switch (view.getId()) {
            case R.id.switch_doc:
                // A second press on the active button returns early, so the adapter is not reset
                // and the header is not detached again.
                if (this.docSwitchButton.isSelected()) {
                    return;
                }

                this.docSwitchButton.setSelected(true);
                this.videoSwitchButton.setSelected(false);
                // The header is detached before the adapter changes, so detaching the video rows
                // posts nothing to it.
                this.header.setVisibility(View.GONE);
                this.header.detach();
                this.recyclerView.setAdapter(documentAdapter);

                mode = LibraryMode.DOCUMENT;
                break;
            case R.id.switch_vid:
                if (this.videoSwitchButton.isSelected()) {
                    return;
                }

                this.docSwitchButton.setSelected(false);
                this.videoSwitchButton.setSelected(true);
                // The mirror of the document branch: the video adapter is installed first, then
                // the header is shown and attached to the list.
                this.recyclerView.setAdapter(videoAdapter);

                this.header.setVisibility(View.VISIBLE);
                this.header.attachTo(recyclerView);

                mode = LibraryMode.VIDEO;
                break;
            // Queues every file of every loaded video in one request to the downloader service. It
            // does not change viewMode.
            case R.id.download_all:
                // Without storage permission the permission is requested and nothing is queued, so
                // the user has to tap again after granting it.
                if (!PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionUtils.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    return;
                }

                try {
                    ArrayList<String> urls = new ArrayList<String>();
                    ArrayList<String> ids = new ArrayList<>();
                    ArrayList<String> names = new ArrayList<>();

                    for (int i = 0; i < videoAdapter.items.size(); i++) {
                        JSONObject video = videoAdapter.items.get(i);
                        JSONArray files = video.getJSONArray("file");

                        for (int j = 0; j < files.length(); j++) {
                            JSONObject group = files.getJSONObject(j);
                            // Each entry of "file" is an object whose first key is a label that
                            // maps to an object holding the "file" path. The same shape is read
                            // this way throughout the fragment.
                            String key = group.keys().next();
                            JSONObject item = group.getJSONObject(key);
                            String fileKey = item.getString("file");

                            // The absolute URL is what the service downloads, while the raw path
                            // doubles as the analytics item id.
                            String url = ServerApi.UrlBuilder.rootUrl(fileKey);
                            urls.add(url);
                            ids.add(fileKey);

                            String fileName;
                            try {
                                // The name is the last path segment, URL-decoded; for example
                                // "videos/Intro%20Clip.mp4" gives "Intro Clip.mp4". Java always
                                // supports UTF-8, so the catch is not reached in practice and the
                                // three lists stay the same length.
                                fileName = URLDecoder.decode(fileKey.substring(fileKey.lastIndexOf('/') + 1), "UTF-8");
                                names.add(fileName);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    Intent intent = new Intent(getContext(), VideoBackgroundDownloaderService.class);
                    // Three parallel arrays: index i of each describes the same file.
                    intent.putExtra("links_key", urls.toArray(new String[0]));
                    intent.putExtra("analytics_item_ids_key", ids.toArray(new String[0]));
                    intent.putExtra("analytics_item_names_key", names.toArray(new String[0]));
                    getActivity().startService(intent);

                    // Set only after the service has been started, so a JSON error above leaves
                    // the flag unset and queues nothing.
                    downloadAllPending = true;
                } catch (JSONException e) {
                }
                // Returns rather than breaks, so viewMode stays unchanged for this button.
                return;
            default:
                // Any other id is passed on to BaseFragment.
                super.onClick(view);
                return;
        }

        // Only the two switch cases reach this point, since every other case returns early.
        this.viewMode = mode;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registration here is paired with unregistration in onPause(). Exceptions are
            // swallowed, so a repeated register or unregister does not crash. unregisterReceiver
            // throws for a receiver that is not registered.
            getActivity().registerReceiver(videoDownloadingReceiver, videoDownloadingReceiver.createFilter());
            getActivity().registerReceiver(videoDownloadedReceiver, videoDownloadedReceiver.buildFilter());
        } catch (Exception e) {

        }

        // The sync service is started again on each resume.
        SynchronisationService.startSyncService(getContext());
        // Loads both lists right away; the repeating refresh task then starts 5000 ms later.
        refreshLibrary();
        handler.postDelayed(refreshTask, 5000);
    }

    /**
     * Starts two loads with this fragment as callback: the video list and the document list.
     * onLoaded tells the results apart by cache file name, so they may finish in either order.
     */
    private void refreshLibrary() {
        LoadRequest loadRequest;
        if (!(getActivity() instanceof GuestActivity)) {
            // The query carries the Firebase instance token and the URI-encoded user name; for
            // example, a name "a b" is sent as "a%20b".
            String parameters = "?token=" + FirebaseInstanceId.getInstance().getToken() + "&name=" + Uri.encode(STApp.getUserName(getActivity()));
            // Signed-in users get the video endpoint together with the token query.
            DataLoader.createLoader(getContext(), ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.videoPath) + parameters, CacheManager.StorageLocation.INTERNAL, LoadPolicy.FROM_NETWORK_THEN_CACHE).start(this);
            loadRequest = DataLoader.createLoader(getContext(), ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.privateLibraryPath) + parameters, CacheManager.StorageLocation.INTERNAL, LoadPolicy.FROM_NETWORK_THEN_CACHE);
        } else {
            // Guests get the public video and library endpoints, with no query string.
            DataLoader.createLoader(getContext(), ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.publicVideoPath), CacheManager.StorageLocation.INTERNAL, LoadPolicy.FROM_NETWORK_THEN_CACHE).start(this);
            loadRequest = DataLoader.createLoader(getContext(), ServerApi.UrlBuilder.apiUrl(ServerApi.ApiPaths.libraryPath), CacheManager.StorageLocation.INTERNAL, LoadPolicy.FROM_NETWORK_THEN_CACHE);
        }

        loadRequest.start(this);
    }

    @Override
    public void onPause() {
        // The refresh task is removed first, so no further rebinds are queued once the fragment
        // pauses.
        handler.removeCallbacks(refreshTask);
        try {
            getActivity().unregisterReceiver(videoDownloadingReceiver);
            getActivity().unregisterReceiver(videoDownloadedReceiver);
        } catch (Exception e) {

        }

        super.onPause();
    }

    /**
     * Called for any failed load started with this fragment as callback. Forbidden signs the user
     * out; every other status shows a generic load-error alert.
     */
    @Override
    public void onError(LoadStatus loadStatus) {
        if (loadStatus == LoadStatus.Forbidden) {
            STApp.logoutAndRedirectToSplash(getActivity(), true);
        } else {
            DialogUtils.showAlert(getActivity(), R.string.error_data_load);
        }
    }

    @Override
    public void onLoaded(File file, byte[] bytes) throws JSONException {
        // The whole payload is decoded with the platform default charset and parsed as one JSON
        // object. A parse failure is thrown back to DataLoader, as the method declares.
        JSONObject root = new JSONObject(new String(bytes));

        // The cache file name tells which endpoint answered. Names that match no case are ignored.
        switch (file.getName()) {
            case "v1-video":
            case "v1-public_video":
                loadVideos(root);
                break;
            // Both library endpoints fill the same document list; each branch of refreshLibrary
            // requests only one of them.
            case "v1-library":
                loadDocuments(root);
                break;
            case "v1-private_library":
                loadDocuments(root);
                break;
        }
    }

    /**
     * The load callback can arrive off the UI thread, so the list change and the notify are posted
     * with runOnUiThread. If the fragment has lost its activity, getActivity returns null and the
     * result is dropped through the caught NullPointerException.
     */
    private void loadDocuments(final JSONObject data) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Clearing first makes each load replace the list instead of appending to
                        // it.
                        LibraryFragment.this.documentAdapter.items.clear();

                        JSONArray items = data.getJSONArray("data");
                        for (int i = 0; i < items.length(); i++) {
                            LibraryFragment.this.documentAdapter.items.add(items.getJSONObject(i));
                        }

                        LibraryFragment.this.documentAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (NullPointerException e) {

        }
    }

    /**
     * Same replace-and-notify flow as loadDocuments, but for the video adapter. Any exception
     * thrown while posting is swallowed.
     */
    private void loadVideos(final JSONObject data) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LibraryFragment.this.videoAdapter.items.clear();

                        JSONArray items = data.getJSONArray("data");
                        for (int i = 0; i < items.length(); i++) {
                            LibraryFragment.this.videoAdapter.items.add(items.getJSONObject(i));
                        }

                        LibraryFragment.this.videoAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Items are the raw JSON objects from the response's "data" array, set only by loadDocuments.
     * Each row shows a title, a date and an icon.
     */
    private class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> {

        public List<JSONObject> items = new ArrayList<>();

        @Override
        public DocumentViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_doc, parent, false);
            // The listener is attached once for each created view. It looks up the adapter
            // position at click time, so it stays correct when views are recycled for other rows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!PermissionUtils.isPermissionGranted(LibraryFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtils.requestPermissions(LibraryFragment.this.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        return;
                    }

                    // parent is the RecyclerView. If the position is NO_POSITION (-1), items.get
                    // throws inside openDocumentAt and the catch there ignores the tap.
                    int position = ((RecyclerView) parent).getChildAdapterPosition(view);
                    openDocumentAt(position);
                }
            });

            return new DocumentViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(DocumentViewHolder holder, int position) {
            JSONObject item = items.get(position);

            try {
                // A missing title shows as empty text.
                String title = item.has("title") ? item.getString("title") : "";
                String details = "";

                if (item.has("date")) {
                    // "date" is a string of seconds and is multiplied to milliseconds; for example
                    // "1500000000" becomes 1500000000000 before formatting.
                    details += DateFormatter.formatMonthFirst(Long.parseLong(item.getString("date")) * 1000);
                }

                holder.title.setText(title);
                holder.details.setText(details);

                Picasso picasso = Picasso.get();
                RequestCreator toLoad = null;

                JSONArray files = item.getJSONArray("file");
                // A single-file item shows its picture, or a PDF icon when it has none, plus an
                // arrow if cached. Any other count shows a folder icon.
                if (files.length() == 1) {
                    String icon = null;
                    // org.json reads a JSON null back as the text "null", so that value counts as
                    // having no picture.
                    if (item.has("picture") && !item.getString("picture").equals("null")) {
                        icon = ServerApi.UrlBuilder.rootUrl(item.getString("picture"));
                    }

                    JSONObject first = files.getJSONObject(0);
                    String downloadUrl = ServerApi.UrlBuilder.rootUrl(first.getJSONObject(first.keys().next()).getString("file"));
                    String filename = DataLoader.fileNameFromUrl(downloadUrl);


                    File file = CacheManager.findFile(filename, CacheManager.StorageLocation.INTERNAL);
                    // The arrow depends only on the file being present in internal storage, not on
                    // how recent it is.
                    holder.arrow.setVisibility(file != null ? View.VISIBLE : View.GONE);
                    toLoad = (icon != null) ? picasso.load(icon) : picasso.load(R.drawable.doc_pdf);
                } else {
                    toLoad = picasso.load(R.drawable.st_library_icon_folder);
                }

                // Every bind starts a new image request into the row, replacing whatever picture
                // the recycled view showed before.
                toLoad.into(holder.picture);

            } catch (JSONException e) {

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Holds the row's views, found once so binding does not repeat the lookups.
         */
        class DocumentViewHolder extends RecyclerView.ViewHolder {

            TextView title;
            TextView details;
            ImageView picture;
            ImageView arrow;

            DocumentViewHolder(View itemView) {
                super(itemView);

                title = itemView.findViewById(R.id.document_title);
                details = itemView.findViewById(R.id.document_details);
                picture = itemView.findViewById(R.id.picture);
                arrow = itemView.findViewById(R.id.arrow_open);
            }
        }
    }

    /**
     * Reached only from document rows, which exist only while documentAdapter is installed, so the
     * cast holds. The position indexes that adapter's items.
     */
    private void openDocumentAt(int position) {
        try {
            JSONObject document = ((DocumentAdapter) recyclerView.getAdapter()).items.get(position);

            final JSONArray files = document.getJSONArray("file");
            // One file opens directly; more than one file lets the user pick by label first.
            if (files.length() == 1) {
                JSONObject jsonObject = files.getJSONObject(0);
                String beginning = jsonObject.keys().next();
                jsonObject = jsonObject.getJSONObject(beginning);
                String fileKey = jsonObject.getString("file");

                String fileName = null;
                try {
                    // The view_item analytics event is logged on every tap, before the freshness
                    // check, even when openDocument ends up downloading the file instead.
                    fileName = URLDecoder.decode(fileKey.substring(fileKey.lastIndexOf('/') + 1), "UTF-8");

                    Bundle item = new Bundle();
                    item.putString("item_id", fileKey);
                    item.putString("item_name", fileName);
                    item.putString("item_category", "document");
                    item.putString("item_location_id", "library");

                    FirebaseAnalytics.getInstance(getContext()).logEvent("view_item", item);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // "updated" is the item's update time in seconds, which openDocument compares
                // against the file's modification time.
                openDocument(ServerApi.UrlBuilder.rootUrl(jsonObject.getString("file")), document.getInt("updated"), fileKey, fileName);
            } else {
                List<String> list = new ArrayList<String>();

                final int len = files.length();
                for (int i = 0; i < len; i++) {
                    JSONObject group = files.getJSONObject(i);
                    list.add(group.keys().next());
                }

                // The picker's values run from 0 to len - 1 and show the group labels; for
                // example, three files labelled EN, FR and DE give values 0 to 2.
                final NumberPicker picker = new NumberPicker(getContext());
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                picker.setMinValue(0);
                picker.setMaxValue(len - 1);
                picker.setDisplayedValues(list.toArray(new String[0]));

                new AlertDialog.Builder(getContext(), R.style.DialogTheme)
                        .setTitle("")
                        .setView(picker)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    // The picked value is used directly as an index into the same
                                    // "file" array.
                                    final JSONObject group = files.getJSONObject(picker.getValue());
                                    final String beginning = group.keys().next();
                                    final JSONObject item = group.getJSONObject(beginning);
                                    final String key = item.getString("file");

                                    String fileName = null;
                                    try {
                                        fileName = URLDecoder.decode(key.substring(key.lastIndexOf('/') + 1), "UTF-8");

                                        Bundle itemBundle = new Bundle();
                                        itemBundle.putString("item_id", key);
                                        itemBundle.putString("item_name", fileName);
                                        itemBundle.putString("item_category", "document");
                                        itemBundle.putString("item_location_id", "library");

                                        FirebaseAnalytics.getInstance(LibraryFragment.this.getContext()).logEvent("view_item", itemBundle);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    openDocument(ServerApi.UrlBuilder.rootUrl(key), document.getInt("updated"), key, fileName);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Items are the "data" objects set by loadVideos. Each row's button shows watch, downloading
     * or download according to the cache and the downloader service.
     */
    private class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

        List<JSONObject> items = new ArrayList<>();

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_vid, parent, false);
            return new VideoViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            // Binding runs again on each broadcast from the downloader service, so the button
            // state below is recomputed from the cache and the service every time.
            JSONObject item = this.items.get(position);

            try {
                String title = item.has("title") ? item.getString("title") : "";
                String details = "";

                if (item.has("date")) {
                    details += DateFormatter.formatMonthFirst(Long.parseLong(item.getString("date")) * 1000);
                }

                String icon = null;
                if (item.has("picture")) {
                    icon = item.getString("picture");
                    if (icon != null && !icon.equals("null")) {
                        icon = ServerApi.UrlBuilder.rootUrl(icon);
                    } else {
                        icon = null;
                    }
                }

                // The preview is loaded only when a usable picture path exists.
                if (icon != null) {
                    Picasso.get().load(icon).into(holder.preview);
                }

                final JSONArray files = item.getJSONArray("file");
                // A video counts as downloaded only when every file exists in external storage,
                // none is older than "updated", compared in seconds, and none is still pending (a
                // download writes into the cached file as it goes). It counts as downloading only
                // when every file is pending in the downloader service. For example, with two
                // files where one is done and one is still pending, both flags end up false, so
                // the button offers a fresh download.
                final int logicalUpdateDate = item.getInt("updated");
                // Both flags start true and each file can clear them. With an empty "file" array
                // both stay true, so the row shows the watch state.
                boolean downloaded = true;
                boolean downloading = true;

                for (int i = 0; i < files.length(); i++) {
                    JSONObject group = files.getJSONObject(i);
                    group = group.getJSONObject(group.keys().next());
                    String path = group.getString("file");

                    String downloadUrl = ServerApi.UrlBuilder.rootUrl(path);
                    String filename = DataLoader.fileNameFromUrl(downloadUrl);
                    File file = CacheManager.findFile(filename, CacheManager.StorageLocation.EXTERNAL);
                    // Uses a strict less-than, so a file modified in the same second as "updated"
                    // counts as fresh. This matches the >= check in the click handler below.
                    if (file == null || (file.lastModified() / 1000 < logicalUpdateDate) || VideoBackgroundDownloaderService.isPending(downloadUrl)) {
                        downloaded = false;
                    }

                    if (!VideoBackgroundDownloaderService.isPending(downloadUrl)) {
                        downloading = false;
                    }
                }

                // downloaded is checked first, and a disabled gray button marks downloading.
                if (downloaded) {
                    holder.downloadButton.setEnabled(true);
                    holder.downloadButton.setText(R.string.library_watch);
                    holder.downloadButton.setBackgroundResource(R.drawable.button_background_pink);
                } else if (downloading) {
                    holder.downloadButton.setEnabled(false);
                    holder.downloadButton.setText(R.string.library_download_progress);
                    holder.downloadButton.setBackgroundResource(R.drawable.button_background_gray);
                } else {
                    holder.downloadButton.setEnabled(true);
                    holder.downloadButton.setText(R.string.library_download);
                    holder.downloadButton.setBackgroundResource(R.drawable.button_background_blue);
                }

                // The listener is replaced on each bind and captures this row's files and
                // logicalUpdateDate, so a recycled view never acts on an earlier item.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Without storage permission the permission is requested and nothing else
                        // happens on this tap.
                        if (!PermissionUtils.isPermissionGranted(LibraryFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            PermissionUtils.requestPermissions(LibraryFragment.this.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            return;
                        }

                        try {
                            int len = files.length();
                            // One file is opened or downloaded directly; several files show a
                            // picker first.
                            if (len == 1) {
                                JSONObject group = files.getJSONObject(0);
                                String beginning = group.keys().next();
                                JSONObject item = group.getJSONObject(beginning);
                                final String key = item.getString("file");

                                String url = ServerApi.UrlBuilder.rootUrl(key);

                                String fileName = null;
                                try {
                                    fileName = URLDecoder.decode(key.substring(key.lastIndexOf('/') + 1), "UTF-8");

                                    Bundle itemBundle = new Bundle();
                                    itemBundle.putString("item_id", key);
                                    itemBundle.putString("item_name", fileName);
                                    itemBundle.putString("item_category", "video");
                                    itemBundle.putString("item_location_id", "library");

                                    FirebaseAnalytics.getInstance(LibraryFragment.this.getContext()).logEvent("view_item", itemBundle);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                                String filename = DataLoader.fileNameFromUrl(url);
                                File file = CacheManager.findFile(filename, CacheManager.StorageLocation.EXTERNAL);

                                // if file updated after date of update, open the file
                                if (file != null && file.lastModified() / 1000 >= logicalUpdateDate) {
                                    openVideo(filename, key, fileName);
                                } else {
                                    // An indeterminate dialog is kept in the field so
                                    // VideoDownloadedReceiver can close it when the broadcast
                                    // marked "last" arrives.
                                    progressDialog = ProgressDialog.show(LibraryFragment.this.getContext(), "", LibraryFragment.this.getString(R.string.library_downloading), true);

                                    Intent intent = new Intent(LibraryFragment.this.getContext(), VideoBackgroundDownloaderService.class);
                                    // Uses the single-link extra keys, unlike the plural array
                                    // keys that download-all sends.
                                    intent.putExtra("link_key", url);
                                    intent.putExtra("analytics_item_id_key", key);
                                    intent.putExtra("analytics_item_name_key", fileName);
                                    LibraryFragment.this.getActivity().startService(intent);
                                }
                            } else {
                                // The labels are the first keys of each group, in array order, so
                                // picker index i selects files[i].
                                List<String> list = new ArrayList<String>();

                                for (int i = 0; i < len; i++) {
                                    JSONObject group = files.getJSONObject(i);
                                    list.add(group.keys().next());
                                }

                                final NumberPicker picker = new NumberPicker(LibraryFragment.this.getContext());
                                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                                picker.setMinValue(0);
                                picker.setMaxValue(len - 1);
                                picker.setDisplayedValues(list.toArray(new String[0]));

                                new AlertDialog.Builder(LibraryFragment.this.getContext(), R.style.DialogTheme)
                                        .setTitle("")
                                        .setView(picker)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                try {
                                                    // The picked index selects the file, which then goes
                                                    // through the same analytics, freshness check and
                                                    // download path as the single-file branch.
                                                    final JSONObject group = files.getJSONObject(picker.getValue());
                                                    final String beginning = group.keys().next();
                                                    final JSONObject item = group.getJSONObject(beginning);
                                                    final String originalKey = item.getString("file");

                                                    String fileName = null;
                                                    try {
                                                        fileName = URLDecoder.decode(originalKey.substring(originalKey.lastIndexOf('/') + 1), "UTF-8");

                                                        Bundle itemBundle = new Bundle();
                                                        itemBundle.putString("item_id", originalKey);
                                                        itemBundle.putString("item_name", fileName);
                                                        itemBundle.putString("item_category", "video");
                                                        itemBundle.putString("item_location_id", "library");

                                                        FirebaseAnalytics.getInstance(LibraryFragment.this.getContext()).logEvent("view_item", itemBundle);
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }

                                                    String url = ServerApi.UrlBuilder.rootUrl(originalKey);
                                                    String filename = DataLoader.fileNameFromUrl(url);
                                                    File file = CacheManager.findFile(filename, CacheManager.StorageLocation.EXTERNAL);

                                                    // if file updated after date of update, open the file
                                                    if (file != null && file.lastModified() / 1000 >= logicalUpdateDate) {
                                                        openVideo(filename, originalKey, fileName);
                                                    } else {
                                                        progressDialog = ProgressDialog.show(LibraryFragment.this.getContext(), "", LibraryFragment.this.getString(R.string.library_downloading), true);

                                                        Intent intent = new Intent(LibraryFragment.this.getContext(), VideoBackgroundDownloaderService.class);
                                                        intent.putExtra("link_key", url);
                                                        intent.putExtra("analytics_item_id_key", originalKey);
                                                        intent.putExtra("analytics_item_name_key", fileName);
                                                        LibraryFragment.this.getActivity().startService(intent);
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        })
                                        .setNegativeButton("Cancel", null)
                                        .show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // Text is set last. A JSONException earlier in the bind leaves the row's old title
                // and details in place.
                holder.title.setText(title);
                holder.details.setText(details);

            } catch (JSONException e) {
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        class VideoViewHolder extends RecyclerView.ViewHolder {

            TextView title;
            TextView details;
            ImageView preview;
            Button downloadButton;

            VideoViewHolder(View itemView) {
                super(itemView);

                preview = itemView.findViewById(R.id.video_preview);
                downloadButton = itemView.findViewById(R.id.download);
                title = itemView.findViewById(R.id.document_title);
                details = itemView.findViewById(R.id.document_details);
            }
        }
    }

    /**
     * Handles "action_video_download_intent" broadcasts and only rebinds the video rows so their
     * buttons reflect the pending state.
     */
    public class VideoDownloadingReceiver extends BroadcastReceiver {
        public IntentFilter createFilter() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("action_video_download_intent");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only between onResume and onPause, while the fragment is
            // attached to its activity.
            LibraryFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("action_video_download_intent", "downloading");
                    LibraryFragment.this.videoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    public class VideoDownloadedReceiver extends VideoDownloadReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The URL of the finished file and its analytics id and name, as sent by the
            // downloader service.
            final String url = intent.getStringExtra("action_video_downloaded_url_param");
            final String itemId = intent.getStringExtra("action_video_downloaded_analytics_item_id_param");
            final String itemName = intent.getStringExtra("action_video_downloaded_analytics_item_NAME_param");

            // "last" marks the final broadcast of a request, and "error" marks a failed download;
            // both default to false.
            final boolean last = intent.getBooleanExtra("action_video_downloaded_last_param", false);
            final boolean error = intent.getBooleanExtra("action_video_downloaded_error_param", false);

            LibraryFragment.this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("action_video_downloaded_intent", "done: " + url);
                    // Every broadcast rebinds the video rows, so the buttons switch to watch once
                    // their files are complete.
                    LibraryFragment.this.videoAdapter.notifyDataSetChanged();

                    // Only the broadcast marked "last" can close the dialog or open the video.
                    if (last) {
                        // A finished download-all only clears the flag, so no video opens and no
                        // dialog is touched.
                        if (downloadAllPending) {
                            downloadAllPending = false;
                        } else {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            // After a successful single download the video opens at once, using
                            // the cache name derived from the broadcast URL.
                            if (!error) {
                                String filename = DataLoader.fileNameFromUrl(url);
                                openVideo(filename, itemId, itemName);
                            }
                        }
                    }
                }
            });
        }
    }
}
