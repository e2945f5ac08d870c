/*
 * Shows a fixed privacy-policy text in a TextView. onCreate assembles the whole policy as one HTML
 * string of headings, paragraphs, a bulleted list and three anchors, converts it with
 * Html.fromHtml using the overload that matches the device's API level, and sets the result on
 * tv_policy. The btnBack button calls onBackPressed, so the activity's normal back handling closes
 * the page.
 */
package com.mivoro;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mp.format.video.converter.pro.R;

public class PrivacyPolicy extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain tv_policy and btnBack; findViewById returns null for a missing
        // id, and the later setText or setOnClickListener call would then throw.
        setContentView(R.layout.activity_privacy_policy);
        TextView txtPolicy = findViewById(R.id.tv_policy);


        // The text is built by appending to one String in reading order, so the order of the
        // appends is the order of the sections on screen.
        String htmlAsString = "";
        // The title is followed by a br element only, so the first paragraph starts on the next
        // line without an empty paragraph in between.
        htmlAsString+="<h1>Privacy Policy</h1><br />";


        // Every paragraph ends with "<p />&nbsp;<p />", which gives the blank gap after it. Keep
        // that suffix so spacing stays even.
        htmlAsString += "Brightleaf Studio built the <b>Mp4 Video Converter</b> - app as a Free app. This SERVICE is provided by Brightleaf Studio at no cost and is intended for use as is.<p />&nbsp;<p />";
        htmlAsString += "This page is used to inform users about my policies regarding the collection, use, and disclosure of Personal Information if anyone decided to use my Service.<p />&nbsp;<p />";
        htmlAsString += "If you choose to use my Service, then you agree to the collection and use of information in relation to this policy.The Personal Information which I collect is used to provide and improve the Service. I will not use or share your information with anyone except as described in this Privacy Policy.<p />&nbsp;<p />";
        htmlAsString += "The terms used in this Privacy Policy have the same meanings as in our Terms and Conditions, which is accessible at \"Mp4 Video Converter\" unless otherwise defined in this Privacy Policy.<p />&nbsp;<p />";

        // This heading is followed by a br element rather than an empty paragraph, unlike the
        // later headings, so its text sits one line closer to it.
        htmlAsString += "<h2>Information Collection and Use</h2><br />";


        htmlAsString += "No personal information is collected or sent from the app itself, however the free app displays ads through MoPub service which in turn may collect data to better serve you personalized ads. The app is also using the Google Firebase plugin to collect anonymous information such as daily active users and similar. You can find Googles privacy policy following this link below:<p />&nbsp;<p />";
        // This sentence ends with a br element instead of the paragraph suffix, so the next
        // sentence follows on the next line with no blank gap.
        htmlAsString += "The app does use third party services that may collect information used to identify you.<br />";
        htmlAsString += "Link to privacy policy of third party service providers used by the app<p />&nbsp;<p />";

        htmlAsString += "Google Play Service / MoPub Ads / Google Firebase<p />&nbsp;<p />";
        // Each anchor uses its own address as its visible text, so the address can be read on
        // screen as it stands.
        htmlAsString += "<a href='https://policies.google.com/privacy'>https://policies.google.com/privacy</a><p />";
        htmlAsString += "<a href='https://www.mopub.com/legal/privacy/'>https://www.mopub.com/legal/privacy/</a><p />";
        htmlAsString += "<a href='https://firebase.google.com/support/privacy'>https://firebase.google.com/support/privacy</a><p />&nbsp;<p />";

        // From here on each heading is followed by an empty paragraph before its text.
        htmlAsString += "<h2>Log Data</h2><p />";
        htmlAsString += "In a case of an application error in the app, Google collects data and information to help troubleshoot and improve the app. This data may include information such as your device name, operating system version, the configuration of the app when utilizing my Service, the time and date of your use of the Service, and other statistics.<p />&nbsp;<p />";


        htmlAsString += "<h2>Cookies</h2><p />";
        htmlAsString += "Cookies are files with small amount of data that is commonly used an anonymous unique identifier. These are sent to your browser from the website that you visit and are stored on your device internal memory.<p />&nbsp;<p />";
        // The Unicode escapes give curly opening and closing quotation marks, while the second
        // quoted word uses plain escaped double quotes.
        htmlAsString += "This Service does not use these \u201ccookies\u201d explicitly. However, the app may use third party code and libraries that use \"cookies\" to collection information and to improve their services. You have the option to either accept or refuse these cookies and know when a cookie is being sent to your device. If you choose to refuse our cookies, you may not be able to use some portions of this Service.<p />&nbsp;<p />";


        htmlAsString += "<h2>Service Providers</h2><p />";
        // The unordered list opened here is closed only in the last list item's string, so the
        // four list appends must stay together and in this order.
        htmlAsString += "I may employ third-party companies and individuals due to the following reasons:<p /><ul>";
        htmlAsString += "<li>To facilitate our Service;</li>";
        htmlAsString += "<li>To provide the Service on our behalf;</li>";
        htmlAsString += "<li>To perform Service-related services; or</li>";
        htmlAsString += "<li>To assist us in analyzing how our Service is used.</li></ul><p />&nbsp;<p />";

        htmlAsString += "I want to inform users of this Service that these third parties have access to your Personal Information. The reason is to perform the tasks assigned to them on our behalf. However, they are obligated not to disclose or use the information for any other purpose.<p />&nbsp;<p />";


        htmlAsString += "<h2>Security</h2><p />";
        htmlAsString += "I value your trust in providing us your Personal Information, thus we are striving to use commercially acceptable means of protecting it. All transmissions over the internet are encrypted using the https protocol. But remember that no method of transmission over the internet, or method of electronic storage is 100% secure and reliable, and I cannot guarantee its absolute security.<p />&nbsp;<p />";


        htmlAsString += "<h2>Links to Other Sites</h2><p />";
        htmlAsString += "This Service may contain links to other sites. If you click on a third-party link, you will be directed to that site. Note that these external sites are not operated by me. Therefore, I strongly advise you to review the Privacy Policy of these websites. I have no control over and assume no responsibility for the content, privacy policies, or practices of any third-party sites or services.<p />&nbsp;<p />";


        // The escape is a right single quotation mark used as the apostrophe.
        htmlAsString += "<h2>Children\u2019s Privacy</h2><p />";
        htmlAsString += "These Services do not address anyone under the age of 13. I do not knowingly collect personally identifiable information from children under 13. In the case I discover that a child under 13 has provided me with personal information, I immediately delete this from our servers. If you are a parent or guardian and you are aware that your child has provided us with personal information, please contact me so that I will be able to take the necessary actions.<p />&nbsp;<p />";


        htmlAsString += "<h2>Changes to This Privacy Policy</h2><p />";
        htmlAsString += "I may update our Privacy Policy from time to time. Thus, you are advised to review this page periodically for any changes. I will notify you of any changes by posting the new Privacy Policy on this page. These changes are effective immediately after they are posted on this page.<p />&nbsp;<p />";


        htmlAsString += "<h2>Contact Us</h2><p />";
        htmlAsString += "If you have any questions or suggestions about my Privacy Policy, do not hesitate to contact me.<p />&nbsp;<p />";


        // From API 24 the one-argument fromHtml is deprecated, so the flagged overload is used
        // there. FROM_HTML_MODE_COMPACT separates block elements with a single newline, so the
        // visible blank gaps come from the paragraphs that hold only a non-breaking space.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtPolicy.setText(Html.fromHtml(htmlAsString, Html.FROM_HTML_MODE_COMPACT));
        } else {
            // Before API 24 only the one-argument form exists; it follows the legacy layout, which
            // puts a blank line between block elements, so the gaps come out wider than on newer
            // devices.
            txtPolicy.setText(Html.fromHtml(htmlAsString));
        }

        // The listener calls the activity's onBackPressed, which for a plain Activity finishes it
        // and returns to the previous screen.
        Button btnBack =  findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           onBackPressed();
                                       }
                                   }
        );


    }

}
