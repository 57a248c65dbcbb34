/*
 * Shows a fixed data usage policy as formatted text on a single screen. onCreate sets the layout,
 * finds the text view, fills it with an inline HTML string converted by Html.fromHtml, and turns
 * on the action bar's up arrow. The options menu is inflated from the help menu resource and the
 * action bar is titled through the app's shared setupActionBar helper. Choosing the cancel item
 * closes the screen, and every other item goes to the base activity. Hiding the progress indicator
 * is done by sending a local broadcast, and the base activity's content and login hooks do nothing
 * here.
 */
package com.velvivo.ui.policy;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.ui.AbstractBaseActivity;

/**
 * This screen keeps no state beyond its text view and loads nothing, so each recreation rebuilds
 * exactly the same text from the literal in onCreate.
 */
public class DataUsageActivity extends AbstractBaseActivity {

    /**
     * Holds the policy text view. It is assigned in onCreate after setContentView and is null
     * until then, so no earlier callback can use it.
     */
    TextView mDataUsageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class's onCreate runs first, so its setup is already in place before this
        // screen builds its own views.
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById runs; otherwise the lookup finds no view and
        // returns null.
        setContentView(R.layout.activity_data_usage);

        // The view is looked up by id in the layout that was just set. If that layout lacked this
        // id, the lookup would return null and the setText call below would throw a
        // NullPointerException.
        mDataUsageTextView = (TextView)findViewById(R.id.data_usage_text);
        // The whole policy lives inline as one concatenated HTML string rather than in a resource,
        // so changing the wording means editing this literal. The newline escapes only keep the
        // source readable, because Html.fromHtml treats them as whitespace. The visible structure
        // comes from the paragraph, strong, underline and list tags. Curly quotes and other
        // non-ASCII characters are stored as literal characters in the source, so the file's
        // encoding has to preserve them.
        String html = "<p><strong>What information do we collect from you?</strong></p>\n"
                + "<p>We will collect and process the following data about you:</p>\n"
                + "<ul>\n"
                + "<li><strong>Information you give us.</strong> This is information about you that you give us by filling in fields within VelviVo or by corresponding with us by phone, email or otherwise. The information you give us may include your name, address, email address, phone number(s) and log on details</li>\n"
                + "<li><strong>Information we collect from your use of </strong><strong>VelviVo</strong><strong>.</strong> With regard to each of your visits to VelviVo, we may automatically collect the following information:\n"
                + "<ul>\n"
                + "<li>Technical information, such as the Internet protocol (IP) address used to connect your device to the Internet, whereabouts you connected to our service, your internet service provider (ISP), and what type of device you are using to access our service</li>\n"
                + "<li>Information about your visit, including the full Uniform Resource Locators (URL), clickstream to, through and from VelviVo (including date and time), products you viewed or searched for' page response times, download errors, length of visits to certain pages, page interaction information (such as scrolling, clicks, and mouse-overs), methods used to browse away from the page and any phone number used to call our customer service or helpdesk number</li>\n"
                + "</ul>\n"
                + "</li>\n"
                + "</ul>\n"
                + "<ul>\n"
                + "<li><strong>Information we collect when you call us.</strong> We will automatically collect the phone number used to call us</li>\n"
                + "<li><strong>Information we receive from other sources.</strong> If you are using VelviVo on behalf of a third party organisation (e.g. your employer), and our contract is with that third party organisation, we may receive your information from that third party organisation</li>\n"
                + "</ul>\n"
                + "<p> </p>\n"
                + "<p><strong>Why do we collect this information?</strong></p>\n"
                + "<ul>\n"
                + "<li><strong>We use this information in the following ways:</strong>\n"
                + "<ul>\n"
                + "<li>In order to take steps necessary to assess whether we can enter into a contract with you and in order to perform our contract with you. This includes carrying out our obligations to you and providing you with our products and services;</li>\n"
                + "<li>For the purpose of improving our service to you, to ensure that content from VelviVo is presented in the most effective manner for you and for your device</li>\n"
                + "<li>To deal with any legal queries relating to your use of our service</li>\n"
                + "<li>To provide you with <strong>service communications</strong> so that you receive a full and functional service and so we can perform our obligations to you. These may be sent by email and in-product notification. These will include notifications about changes to our service</li>\n"
                + "<li>To provide you with <strong>marketing communications</strong> including information about other goods and services we offer that are similar to those that you have already purchased or enquired about. You will always have the option to opt-out of such communications</li>\n"
                + "<li>In our third party’s legitimate interest of keeping customers up to date with good and services, increase awareness of us and third parties within the market, making promotional offers and generating new business, building and maintaining loyalty or market share.</li>\n"
                + "</ul>\n"
                + "</li>\n"
                + "<li><strong>Information we collect from your use of VelviVo.</strong> We will use this information for the following purposes:\n"
                + "<ul>\n"
                + "<li>To administer VelviVo and for internal operations, including troubleshooting, data analysis, testing, research, statistical and survey purposes</li>\n"
                + "<li>To improve VelviVo to ensure that content is presented in the most effective manner for you and for your device</li>\n"
                + "<li>As part of our efforts to keep VelviVo safe and secure</li>\n"
                + "</ul>\n"
                + "</li>\n"
                + "<li><strong>Information we collect throughout our relationship.</strong> We will use this information to help us provide you with our services</li>\n"
                + "<li><strong>Information we receive from other sources. </strong>If you are using VelviVo on behalf of a third party organisation (e.g. your employer), and our contract is with that third party organisation, we will process your personal information as provided by the third party, in order to provide VelviVo to that third party.  The relevant third party will be the data controller in respect the processing of your personal data for that purpose and we will be a data processor</li>\n"
                + "</ul>\n"
                + "<p><strong> </strong></p>\n"
                + "<p><strong>How long do we keep hold of your information?</strong></p>\n"
                + "<ul>\n"
                + "<li>We will only retain your personal information for as long as necessary to fulfil the purposes we collected it for, including for the purposes of satisfying any legal, accounting, or reporting requirements. To determine the appropriate retention period for personal data, we consider the amount, nature, and sensitivity of the personal data, the potential risk of harm from unauthorised use or disclosure of your personal data, the purposes for which we process your personal data and whether we can achieve those purposes through other means, and the applicable legal requirements. In some circumstances we may anonymise your personal information so that it can no longer be associated with you, in which case we may use such information without further notice to you.</li>\n"
                + "</ul>\n"
                + "<p> </p>\n"
                + "<p><strong>Who might we share your information with?</strong></p>\n"
                + "<p>You agree that for the purposes set out in the ‘Why do we collect this information?’ section above, we have the right to share your personal information with:</p>\n"
                + "<ul>\n"
                + "<li>Selected associated third parties, some of whom we appoint to provide services, including:</li>\n"
                + "</ul>\n"
                + "<ul>\n"
                + "<ul>\n"
                + "<li>Business partners, subsidiaries, affiliates, suppliers and sub-contractors for the performance of any contract we enter into with you</li>\n"
                + "<li>Hosting companies and IT support companies providing services such as in-product support</li>\n"
                + "<li>Analytics and search engine providers that assist us in the improvement and optimisation of VelviVo</li>\n"
                + "<li>Our third-party client (who you are accessing VelviVo on behalf of) to the extent that they are a data controller and we are a data processor in respect of the relevant information</li>\n"
                + "</ul>\n"
                + "</ul>\n"
                + "<p>Additionally, we will disclose your personal information to the relevant third party</p>\n"
                + "<ul>\n"
                + "<li>In the event that we sell or buy any business or assets, in which case we will disclose your personal data to the prospective seller or buyer of such business or assets</li>\n"
                + "<li>If we are acquired by a third party, in which case personal data held by it about its customers will be one of the transferred assets</li>\n"
                + "<li>If we are under a duty to disclose or share your personal data in order to comply with any legal obligation, or in order to enforce or apply our terms of use and other agreements; or to protect the rights, property, or safety of our customers, our regulator, or others</li>\n"
                + "</ul>\n"
                + "<p> </p>\n"
                + "<p><strong>How your data is stored and kept secure?</strong></p>\n"
                + "<p>At Example Company, we take your safety and security very seriously and we are committed to protecting your personal and financial information. All information kept by us is stored on our secure servers. Where we have given you (or where you have chosen) a password that enables you to access certain parts of our service, you are responsible for keeping this password confidential. We ask you not to share a password with anyone.</p>\n"
                + "<p>Once we have received your information, we will use strict procedures and security features to try to prevent unauthorised access.</p>\n"
                + "<p>Whilst core VelviVo hosting is based within the UK, some of our external third parties (such as CRM) may be based outside the European Economic Area (EEA) so their processing of your personal data may involve a transfer of data outside the EEA.</p>\n"
                + "<p>Whenever we transfer your personal data out of the EEA, we seek to ensure a similar degree of protection is afforded to it.</p>\n"
                + "<p> </p>\n"
                + "<p><strong>What are your rights?</strong></p>\n"
                + "<p>Where processing of your personal data is based on consent, you can withdraw that consent at any time.</p>\n"
                + "<p>You have the following rights.  You can exercise these rights at any time by contacting us at Example Company Limited, 1 Sample Street, Sampletown, AB1 2CD or privacy@company.example. </p>\n"
                + "<p>You have the right:</p>\n"
                + "<ul>\n"
                + "<li>To ask us not to process your personal data for direct marketing purposes</li>\n"
                + "<li>To ask us not to process your personal data where it is processed on the basis of legitimate interests provided that there are no compelling reasons for that processing</li>\n"
                + "<li>To ask us not to process your personal data for scientific or historical research purposes, where relevant, unless the processing is necessary in the public interest</li>\n"
                + "<li>To request from us access to personal information held about you</li>\n"
                + "<li>To ask for the information we hold about you to be rectified if it is inaccurate or incomplete</li>\n"
                + "<li>To ask for data to be erased provided that the personal data is no longer necessary for the purposes for which it was collected, you withdraw consent (if the legal basis for processing is consent), you exercise your right to object, set out below, and there are no overriding legitimate ground for processing, the data is unlawfully processed, the data needs to be erased to comply with a legal obligation or the data is children’s data and was collected in relation to an offer of information society services</li>\n"
                + "<li>To ask for the processing of that information to be restricted if the accuracy of that data is contested, the processing is unlawful, the personal data is no longer necessary for the purposes for which it was collected or you exercise your right to object (pending verification of whether there are legitimate grounds for processing)</li>\n"
                + "<li>To ask for data portability if the processing is carried out by automated means and the legal basis for processing is consent or contract</li>\n"
                + "</ul>\n"
                + "<p>Should you have any issues, concerns or problems in relation to your data, or wish to notify us of data which is inaccurate, please let us know by contacting us using the contact details above. In the event that you are not satisfied with our processing of your personal data, you have the right to lodge a complaint with the relevant supervisory authority, which is the Information Commissioner’s Office (ICO) in the UK, at any time.  The ICO’s contact details are available here: <u>https://ico.org.uk/concerns/</u>.</p>\n"
                + "<p><strong> </strong></p>";
        // Html.fromHtml turns the markup into a styled Spanned that the TextView displays; the
        // one-argument form parses in legacy mode. The underlined web address near the end is only
        // underlined, not a tappable link, because no link movement method is set on the view.
        mDataUsageTextView.setText(Html.fromHtml(html));

        // This enables the back arrow on the framework action bar. A tap on that arrow arrives as
        // android.R.id.home, which onOptionsItemSelected below passes on to the base class.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs when the options menu is first built for this activity. The help menu resource supplies
     * the items, including the cancel item handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help, menu);
        // The shared helper configures this activity's action bar with the screen title. The
        // second argument is passed as null.
        VelviVoApp.setupActionBar(this, null, "Data Usage Policy");
        // Returning true is what makes the inflated menu show; returning false would suppress it.
        return true;
    }

    /**
     * Only the cancel item is consumed here; the result tells the framework whether the tap was
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // Cancel closes this screen and returns to whichever activity started it. Returning true
        // marks the tap as handled, so it goes no further.
        if (id == R.id.action_cancel) {
            finish();
            return true;
        }
        // Every other item, including the up arrow enabled in onCreate, falls through to the base
        // class, and that class decides what happens.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Overrides the base activity's progress-hiding hook by posting a broadcast instead of
     * touching any views directly.
     */
    @Override
    public void hideProgressFragment() {
        // LocalBroadcastManager delivers this intent only to receivers registered with it in this
        // process for the same action string. A listener must therefore use exactly this text, and
        // if no receiver is registered the broadcast is simply dropped.
        LocalBroadcastManager.getInstance(DataUsageActivity.this).sendBroadcast(new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC"));
    }

    /**
     * Left empty because this screen has no loading state, so a request from the base class to
     * show content changes nothing here.
     */
    @Override
    protected void showContent() {

    }

    /**
     * Left empty for the same reason: the policy text stays visible whatever the base class asks.
     */
    @Override
    protected void hideContent() {

    }

    /**
     * Empty login hook; this screen does no login-related setup.
     */
    @Override
    protected void setLogin() {

    }
}
