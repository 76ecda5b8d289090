/*
 * Checks the Contact23354 screen: which sections of the card are shown or hidden, the intent each
 * button starts, and the contact-insert intent from the Add contact menu item. Each button is
 * clicked on a set-up activity and the next started activity is read back from Robolectric, so
 * nothing is actually launched. A subclass swaps in resources that return an empty coordinates
 * string, to show that the address button then falls back to a query by address and title.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Test
    public void showsTheCardAndActsOnEachEntry() {
        // setup() runs create, start and resume and makes the activity visible, so the views are
        // laid out and the options menu exists before any click.
        Contact23354 contact = Robolectric.buildActivity(Contact23354.class).setup().get();

        // the card's filled sections show, phones 3 and 4 (empty) stay hidden
        for (int id : new int[] {R.id.imageLayout, R.id.image_title, R.id.phoneLayout, R.id.phone1Layout, R.id.phone12Separator, R.id.phone2Layout,
                R.id.emailLayout, R.id.websiteLayout, R.id.addressLayout, R.id.description}) {
            assertEquals(View.VISIBLE, contact.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.phone23Separator, R.id.phone3Layout, R.id.phone34Separator, R.id.phone4Layout}) {
            assertEquals(View.GONE, contact.findViewById(id).getVisibility());
        }
        // Numbers and labels are read from string resources, so these checks follow whatever the
        // resources hold.
        String phone1 = contact.getString(R.string.Contact23354_phone1);
        String phone2 = contact.getString(R.string.Contact23354_phone2);
        assertEquals(phone1, ((TextView) contact.findViewById(R.id.phone1)).getText().toString());
        assertEquals(contact.getString(R.string.Contact23354_phone1_label),
                ((TextView) contact.findViewById(R.id.phone1Label)).getText().toString());

        // each button starts its app
        assertStarted(contact, R.id.phone1Button, Intent.ACTION_DIAL, "tel:" + phone1);
        assertStarted(contact, R.id.phone2Button, Intent.ACTION_DIAL, "tel:" + phone2);
        assertStarted(contact, R.id.emailButton, Intent.ACTION_SENDTO, "mailto:" + contact.getString(R.string.Contact23354_email));
        assertStarted(contact, R.id.websiteButton, Intent.ACTION_VIEW, contact.getString(R.string.Contact23354_website_url));
        Intent map = click(contact, R.id.addressButton);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // With coordinates present the geo URI begins with them and a query follows the question
        // mark; only the prefix is fixed, and the data string is the failure message.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:" + contact.getString(R.string.Contact23354_address_coordinates) + "?"));

        // Add contact: the insert intent carries the card
        assertTrue(shadowOf(contact).clickMenuItem(R.id.add_contact));
        Intent insert = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals(contact.getString(R.string.Contact23354_activity_title), insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals(phone1, insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // phone 1 has a custom label, phone 2 the mobile label
        assertEquals("Reception", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE_TYPE));
        assertEquals(phone2, insert.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
        assertEquals(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                insert.getIntExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, -1));
        // Only two phones are filled, so no tertiary phone extra is put on the intent.
        assertFalse(insert.hasExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE));
        assertEquals(contact.getString(R.string.Contact23354_email), insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        // The postal extra is the address lines joined with newlines.
        assertEquals("12 Galle Road\nColombo 03\nSri Lanka", insert.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
    }

    /**
     * The same card without coordinates: its strings come through resources that report the
     * coordinates empty
     */
    public static class ContactWithoutCoordinates extends Contact23354 {
        /**
         * Built on the first call and reused, so every lookup the activity makes goes through the
         * same override.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // The new Resources shares the base assets, metrics and configuration, so every
                // string but the coordinates reads as in the real card.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only this one id is blanked; every other lookup falls through to the
                        // base strings.
                        return id == R.string.Contact23354_address_coordinates ? "" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void addressWithoutCoordinatesLooksTheAddressUp() {
        Contact23354 contact = Robolectric.buildActivity(ContactWithoutCoordinates.class).setup().get();
        Intent map = click(contact, R.id.addressButton);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // Empty coordinates give a geo URI at 0,0 whose q parameter is the address followed by the
        // card's title in parentheses; getSchemeSpecificPart returns it decoded for comparison.
        assertEquals("0,0?q=12 Galle Road\nColombo 03\nSri Lanka (" + contact.getString(R.string.Contact23354_title) + ")",
                map.getData().getSchemeSpecificPart());
    }

    /**
     * Robolectric records the started intent instead of launching it; getNextStartedActivity
     * removes it, so each click's intent is read exactly once.
     */
    private static Intent click(Contact23354 contact, int buttonId) {
        contact.findViewById(buttonId).performClick();
        return shadowOf(contact).getNextStartedActivity();
    }

    /**
     * The data is compared as the whole URI string, scheme included.
     */
    private static void assertStarted(Contact23354 contact, int buttonId, String action, String data) {
        Intent intent = click(contact, buttonId);
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getData().toString());
    }
}
