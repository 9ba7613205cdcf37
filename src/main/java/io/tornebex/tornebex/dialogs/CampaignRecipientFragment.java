/*
 * Lets the user pick email recipients from the device contacts and sends them the composed subject
 * and message as a campaign. Addresses are read into mData each time the view is built, with
 * duplicates dropped regardless of case, and are listed with multi-select, a select-all box and a
 * search filter. Sending takes two steps: postCampaign creates the campaign on the shared request
 * queue, and the id in its response drives prepareCampaignRequest, which posts the addresses in
 * batches of BATCH_SIZE on this screen's own queue. mPendingRequest counts unfinished batches and
 * mSendFailed records any failure; requestFinishedListener reads both and shows the result once
 * the count reaches zero.
 */
package io.tornebex.tornebex.dialogs;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.inrista.loggliest.Loggly;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.RecipientListAdapter;
import io.tornebex.tornebex.api.CampaignApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Campaign;
import io.tornebex.tornebex.objects.ObjectList;
import io.tornebex.tornebex.objects.Recipient;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CampaignRecipientFragment extends Fragment implements SearchView.OnQueryTextListener  {

    private ListView mListView;
    private RecipientListAdapter mAdapter;
    private ArrayList<Recipient> mData;
    private Button btnSend;
    public static final String FRAG_TAG = "campaign-recipient-frag";
    /**
     * Kept separate from the shared singleton queue, so only the batch requests reach
     * requestFinishedListener, and stopping this queue leaves other requests alone.
     */
    private RequestQueue sendCampaignRequestQueue;
    private String mHeader,mContent;
    private static final int BATCH_SIZE = 20;
    /**
     * Null until the first send, then replaced with a fresh counter for each send.
     */
    private AtomicInteger mPendingRequest;
    /**
     * Set by any batch's error listener and cleared at the start of each send.
     */
    private boolean mSendFailed;
    private TextView tvCounter;

    /**
     * Runs once for each finished send request, whether it succeeded or failed. When the counter
     * reaches zero, meaning every batch is done, the completion dialog appears, or an error if a
     * batch failed.
     */
    public RequestQueue.RequestFinishedListener requestFinishedListener = new RequestQueue.RequestFinishedListener() {
        @Override
        public void onRequestFinished(Request request) {
           mPendingRequest.decrementAndGet();
           if(getActivity() == null) {
               // The screen was left while batches were on their way: the queue ends with the last.
               if(mPendingRequest.get() == 0) sendCampaignRequestQueue.stop();
               return;
           }
           // The flag covers every batch. With three batches where only the second fails, the
           // error toast still shows when the third finishes, and no success dialog appears.
           if(mPendingRequest.get() == 0 && mSendFailed) {
               showLoading(false);
               Toaster.show(getActivity(),"Error sending campaign",Toast.LENGTH_SHORT);
           } else if(mPendingRequest.get() == 0) {
               final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance("Email sent!",
                       "Do you want to send another one?", "Send another email", "Go back",true);
               dialog.setCallBack(new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {

                       // Drops the back-stack entry this screen was added with, then puts a fresh
                       // compose screen in the container for another message.
                       getActivity().getSupportFragmentManager()
                               .popBackStack();

                       getActivity().getSupportFragmentManager()
                               .beginTransaction()
                               .replace(R.id.container, new CampaignComposeFragment())
                               .commit();
                       dialog.dismiss();
                   }
               });
               dialog.setCancelCallback(new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialogInterface, int i) {
                       dialog.dismiss();
                       // Choosing to go back closes the whole activity instead of returning to the
                       // compose screen.
                       getActivity().finish();
                   }
               });

               dialog.setCancelable(false);
               dialog.show(getActivity().getSupportFragmentManager(),"sent-campaign-frag");
           }
        }
    };

    /**
     * The texts go into the arguments bundle under "header" and "content", and onCreate reads them
     * back from there.
     */
    public static CampaignRecipientFragment newInstance(String header, String content) {
        CampaignRecipientFragment frag = new CampaignRecipientFragment();
        Bundle bdl = new Bundle();
        bdl.putString("header",header);
        bdl.putString("content",content);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //fetch values
        if(getArguments() != null) {
            mHeader = getArguments().getString("header");
            mContent = getArguments().getString("content");
        }
        // Created here so it exists before any send and when onDestroy checks it.
        sendCampaignRequestQueue = RequestQueueSingleton.newRequestQueue(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The send queue ends with this screen, or with its last batch if one is still on its way.
        if(mPendingRequest == null || mPendingRequest.get() == 0) sendCampaignRequestQueue.stop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().post(new UpdateActionBarTitleEvent("Email patients"));
        View view = inflater.inflate(R.layout.fragment_campaign_recipient,container,false);

        mData = getNameEmailDetails();
        mAdapter = new RecipientListAdapter(getActivity(),mData);
        initViews(view);

        return view;
    }

    public void initViews(View view) {
        btnSend = (Button) view.findViewById(R.id.camp_btnSend);
        mListView = (ListView) view.findViewById(R.id.camp_listView);

        //init listview
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setEmptyView(view.findViewById(R.id.emptyView));
        // A tap flips the recipient's own isChecked and updates the row's checkbox through its
        // ViewHolder. The selection therefore lives in the Recipient objects, which
        // getSelectedRecipients reads.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Recipient recipient = (Recipient) mAdapter.getItem(i);
                recipient.toggleCheck();
                RecipientListAdapter.ViewHolder viewHolder = (RecipientListAdapter.ViewHolder) view.getTag();
                viewHolder.getCheckBox().setChecked(recipient.isChecked);
                setRecipientsCounterText();
            }
        });

        tvCounter = (TextView) view.findViewById(R.id.camp_tvCounter);
        // Shows the total number of contacts loaded, not the number selected; the send button
        // shows the selected count.
        tvCounter.setText(mData.size() + " contacts");

        //init button
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendRequest(getSelectedRecipients());
            }
        });

        //init checkbox
        CheckBox cbSelectAll = (CheckBox) view.findViewById(R.id.camp_cbSelectAll);
        // Applies only to the rows matching the current search, so select-all during a search
        // leaves hidden contacts unchanged.
        cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
               selectAllRecipients(isChecked);
               setRecipientsCounterText();
            }
        });

        setRecipientsCounterText();
    }

    /**
     * Locks the list and button before the campaign is created. They are unlocked again only on a
     * creation error or after a send in which a batch failed.
     */
    public void sendRequest(List<String> recipients) {
        showLoading(true);
        postCampaign(recipients);
    }

    /**
     * Only this creation request goes on the shared singleton queue, so requestFinishedListener
     * does not count it. The batches go out only after its response returns the campaign id.
     */
    public void postCampaign(final List<String> email) {
        Campaign campaign = new Campaign(mHeader,mContent);
        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
        String url = CampaignApi.createCampaign();
        TorneBexRequest<Campaign> request = new TorneBexRequest<Campaign>(getActivity(),
                Request.Method.POST,
                url,
                Campaign.class,
                TorneBexHelper.generateHeaders(authToken),
                campaign.getCreateParams(),
                new Response.Listener<Campaign>() {
                    @Override
                    public void onResponse(Campaign response) {
                        //send campaign
                        prepareCampaignRequest(response,email);
                        Loggly.i("campaign-create",new Gson().toJson(response));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // No batch was queued, so the counter is untouched and the screen is
                        // unlocked directly here.
                        showLoading(false);
                        Toaster.show(getActivity(),"Error creating campaign",Toast.LENGTH_SHORT);
                     }
                });

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Get the SearchView and set the searchable configuration
        inflater.inflate(R.menu.search,menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        SearchView searchView = null;

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        if (searchView != null) {
            // The fragment is the query listener, so typing in the search box drives loadData.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(this);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void prepareCampaignRequest(Campaign campaign, List<String> email) {
        String url = CampaignApi.sendCampaign(campaign.id);
        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
        // The listener is registered (once) and the counter set before any batch is queued, so
        // the listener never sees an unset counter.
        sendCampaignRequestQueue.removeRequestFinishedListener(requestFinishedListener);
        sendCampaignRequestQueue.addRequestFinishedListener(requestFinishedListener);
        mSendFailed = false;

        //split large recipient lists into batches
        if(email.size() > BATCH_SIZE) {
            List<List<String>> batches = chopped(email,BATCH_SIZE);
            mPendingRequest = new AtomicInteger(batches.size());
            for(List<String> list:batches) {
                sendCampaignRequestQueue.add(createCampaignEmailRequest(url,authToken,campaign,list));
            }
        } else {
            mPendingRequest = new AtomicInteger(1);
            sendCampaignRequestQueue.add(createCampaignEmailRequest(url,authToken,campaign,email));
        }
    }


    /**
     * Unlocking restores the button through setRecipientsCounterText, which keeps it disabled when
     * nothing is selected.
     */
    private void showLoading(boolean isLoading) {
        btnSend.setEnabled(!isLoading);
        mListView.setEnabled(!isLoading);
        if(isLoading) {
            btnSend.setText("Sending...");
        } else {
            setRecipientsCounterText();
        }
    }

    private TorneBexRequest<ObjectList> createCampaignEmailRequest(String url, String authToken,
                                                                   Campaign campaign, List<String> email
    ) {
        // The same Campaign object is reused for every batch. Its email list is set to this batch,
        // and getSendParams is called right after, while the list still holds this batch.
        campaign.email = email;
        System.out.println(campaign.email);
        TorneBexRequest<ObjectList> request = new TorneBexRequest<ObjectList>(getActivity(),
                Request.Method.POST, url,
                ObjectList.class,
                TorneBexHelper.generateHeaders(authToken),
                campaign.getSendParams(),
                new Response.Listener<ObjectList>() {

                    @Override
                    public void onResponse(ObjectList response) {
                        LogUtil.d("Success" + response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.d("error " + error);
                        // Only marks the failure; requestFinishedListener lowers the counter and
                        // shows the result.
                        mSendFailed = true;
                    }
                });

        return request;
    }

    /**
     * Walks all loaded contacts, not just the filtered ones, so recipients checked before a search
     * are still sent.
     */
    public List<String> getSelectedRecipients() {
        List<String> selectedRecipients = new ArrayList<>();
        for(Recipient recipient : mData) {
            if(recipient.isChecked) {
                selectedRecipients.add(recipient.email);
            }
        }
        return selectedRecipients;
    }

    public void selectAllRecipients(boolean isChecked) {
        List<Recipient> filteredRecipients = mAdapter.getFilteredData();
        for(Recipient recipient : filteredRecipients) {
            recipient.isChecked = isChecked;
        }
        mAdapter.notifyDataSetChanged();
    }

    public void setRecipientsCounterText () {
        int count = mAdapter.getSelectedCount();
        // Runs after every selection change, so the button is enabled only while at least one
        // recipient is checked.
        btnSend.setEnabled(count > 0);
        btnSend.setText("Send email ("
                + mAdapter.getSelectedCount()
                + ")");
    }

    /**
     * Splits list into consecutive copies of at most L items each; L must be positive. With 45
     * items and L of 20, i takes 0, 20 and 40, giving the ranges [0,20), [20,40) and [40,45). An
     * empty list gives no parts.
     */
    static <T> List<List<T>> chopped(List<T> list, final int L) {
        List<List<T>> parts = new ArrayList<List<T>>();
        final int N = list.size();
        for (int i = 0; i < N; i += L) {
            parts.add(new ArrayList<T>(
                    list.subList(i, Math.min(N, i + L)))
            );
        }
        return parts;
    }

    public ArrayList<Recipient> getNameEmailDetails() {
        ArrayList<Recipient> listRecipients = new ArrayList<>();
        HashSet<String> emlRecsHS = new HashSet<String>();
        Context context = getActivity();
        ContentResolver cr = context.getContentResolver();
        String[] PROJECTION = new String[] { ContactsContract.RawContacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Photo.CONTACT_ID };
        // Contacts whose display name has no @ come first, then those whose name looks like an
        // address. Within each group, rows sort by name and then by address, ignoring case.
        String order = "CASE WHEN "
                + ContactsContract.Contacts.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, "
                + ContactsContract.Contacts.DISPLAY_NAME
                + ", "
                + ContactsContract.CommonDataKinds.Email.DATA
                + " COLLATE NOCASE";
        // Skips rows with an empty address.
        String filter = ContactsContract.CommonDataKinds.Email.DATA + " NOT LIKE ''";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, PROJECTION, filter, null, order);
        if (cur.moveToFirst()) {
            do {
                // Column indexes follow PROJECTION: index 1 is the display name and index 3 is the
                // address.
                String name = cur.getString(1);
                String emlAddr = cur.getString(3);

                // keep unique only
                if (emlRecsHS.add(emlAddr.toLowerCase())) {
                    Recipient rec = new Recipient(name,emlAddr);
                    listRecipients.add(rec);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return listRecipients;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        loadData(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        loadData(newText);
        return true;
    }

    /**
     * Both search callbacks end here, so the list is filtered on every keystroke as well as on
     * submit.
     */
    public void loadData(String q) {
        mAdapter.getFilter().filter(q);
        mAdapter.notifyDataSetChanged();
    }
}
