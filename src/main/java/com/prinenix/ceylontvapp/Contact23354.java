/*
 * Builds a contact screen from string resources: an optional header image sized to the display, a
 * title, up to four phone rows, an e-mail row, a website row, an address row and a description,
 * each shown only when its string is non-empty. Buttons on the rows pass the row's value to
 * LinkUtils helpers. The options menu builds a Contacts insert intent from the same strings, using
 * nextPhoneKey and nextPhoneTypeKey to fill successive phone slots and phoneLabelType to turn
 * labels into phone types. The themeId resolved in onCreate is reused in onStart, and each
 * lifecycle callback also reports to ActivityTracker.
 */
package com.prinenix.ceylontvapp;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Contact screen showing phone numbers, e-mail, website and address.
 */
public class Contact23354 extends SherlockActivity {

	private MenuItem addContactItem;
    /**
     * Resolved in onCreate and read again in onStart, which runs after onCreate, to refresh the
     * action bar theme.
     */
    int themeId = -1;

	/**
	 * Static, so one config object is shared by every instance of this activity; onCreate resolves
	 * it with the key "list".
	 */
	private static ActionBarHelper.ActionBarConfig actionBarConfig = new ActionBarHelper.ActionBarConfig();
	private int fallbackStyle = -1;

	private ImageView imageView;

	/**
	 * When true, the image block is shown and a portrait title goes into image_title; when false,
	 * a portrait title goes into title, and in landscape the list padding is removed.
	 */
	private boolean useImageLayout = true;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before any findViewById call below, or every lookup returns null
		// and each section is skipped.
		setContentView(R.layout.contact23354);

        // -1 marks the theme as not yet resolved, so a value already set is kept.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

		// action bar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configure(actionBar, false, actionBarConfig.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		int widthPixels = 0;
		int heightPixels = 0;
		
		imageView = (ImageView)findViewById(R.id.image);
        LinearLayout imageLayout = (LinearLayout)findViewById(R.id.imageLayout);
        
        boolean isPortrait = false;
        
        DisplayMetrics dm = new DisplayMetrics();
        // The metrics match the current orientation, so isPortrait follows rotation; for example,
        // 1080x1920 gives true, and a square display counts as landscape.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        widthPixels = dm.widthPixels;
   	    heightPixels = dm.heightPixels;
        
		isPortrait = (widthPixels < heightPixels);

		// image
		if (imageView != null && imageLayout != null && useImageLayout) {
			Resources res = getResources();
            BitmapDrawable bd = null;
            // Each requested bound is capped at 2048; for example, a 1440x2560 display asks for at
            // most 1440x2048.
            Bitmap bm = ImageLoader.decodeSampledBitmap(res, R.drawable.contact23354_image, Math.min(2048, widthPixels), Math.min(2048, heightPixels));
			if (bm != null) {
                bd = new BitmapDrawable(res, bm);
			}

            if (isPortrait) {
                // In portrait a failed decode leaves the image view empty; in landscape the
                // possibly null drawable is set directly.
                Bitmap bitmap = bd != null ? bd.getBitmap() : null;
			    if (bitmap != null) {
                    // Only upscaling is done here: a 540-pixel-wide bitmap on a 1080-pixel-wide
                    // display gives ratio 2.0 and a bitmap twice as large in both sides, keeping
                    // the aspect; a 1200-wide bitmap gives 0.9 and is used unscaled.
                    float ratio = ((float)widthPixels) / bitmap.getWidth();
                    if (ratio > 1) {
                        int newHeight = (int)(bitmap.getHeight() * ratio);
					    int newWidth = (int)(bitmap.getWidth() * ratio);
					    // The final true asks for filtered scaling, which smooths the enlarged
					    // pixels.
					    Bitmap smooth = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
					    if (smooth != null) {
						    imageView.setImageBitmap(smooth);
					    }
                    } else {
                        imageView.setImageDrawable(bd);
                    }
                }
            } else {
                imageView.setImageDrawable(bd);
            }
		
            // The image block is made visible even when decoding returned no bitmap.
            imageLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
		}

		// title
		final String title = getString(R.string.Contact23354_title);
		// An empty title skips this whole block; the address button then falls back to the address
		// text as its map label.
		if (!title.equals("")) {
		    TextView textView = (TextView)findViewById(R.id.title);
		    if (isPortrait) {
                if (useImageLayout) {
				    TextView imageTitleView = (TextView)findViewById(R.id.image_title);
				    if (imageTitleView != null) {
					    imageTitleView.setText(title);
					    imageTitleView.setVisibility(View.VISIBLE);
				    }
                } else {
                    if (textView != null) {
					    textView.setText(title);
					    textView.setVisibility(View.VISIBLE);
				    }
                }
            } else {
                if (textView != null) {
                    textView.setText(title);
                    textView.setVisibility(View.VISIBLE);
			    }

                // Without the image block, landscape layout drops the list's padding.
                if (!useImageLayout) {
                    View listLayout = findViewById(R.id.listLayout);
                    if (listLayout != null) {
					    listLayout.setPadding(0, 0, 0, 0);
				    }
                }
            }
        }

		// phone 1
		final String phone1 = getString(R.string.Contact23354_phone1);
		// All four flags are computed first because each row's separator depends on whether any
		// later phone exists.
		final boolean hasPhone1 = !phone1.equals("");

		// phone 2
		final String phone2 = getString(R.string.Contact23354_phone2);
		final boolean hasPhone2 = !phone2.equals("");

		// phone 3
		final String phone3 = getString(R.string.Contact23354_phone3);
		final boolean hasPhone3 = !phone3.equals("");

		// phone 4
		final String phone4 = getString(R.string.Contact23354_phone4);
		final boolean hasPhone4 = !phone4.equals("");

		// show the phone section
		if (hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) {
			RelativeLayout layout = (RelativeLayout)findViewById(R.id.phoneLayout);
			if (layout != null) {
				layout.setVisibility(View.VISIBLE);
			}
		}

		// phone 1
		if (hasPhone1) {
			final TextView textView = (TextView)findViewById(R.id.phone1);
			if (textView != null) {
				final TextView labelView = (TextView)findViewById(R.id.phone1Label);
				final ImageButton button = (ImageButton)findViewById(R.id.phone1Button);
				final RelativeLayout layout = (RelativeLayout)findViewById(R.id.phone1Layout);
				final View separator = findViewById(R.id.phone12Separator);
				if (layout != null) {
					final String label = getString(R.string.Contact23354_phone1_label);
					// The label is optional; the number row is shown with or without it.
					if (labelView != null && !label.equals("")) {
						labelView.setText(label);
						labelView.setVisibility(View.VISIBLE);
					}
					textView.setText(phone1);
					layout.setVisibility(View.VISIBLE);
					// A separator under a row shows only when a later row exists; with phones 1
					// and 3 only, the separator under phone 1 shows and the one under phone 3 does
					// not.
					if (separator != null && (hasPhone2 || hasPhone3 || hasPhone4)) {
						separator.setVisibility(View.VISIBLE);
					}
					if (button != null) {
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// phone1 is final so the click handler can capture it.
								LinkUtils.callPhone(Contact23354.this, phone1);
							}
						});
					}
				}
			}
		}

		// phone 2
		if (hasPhone2) {
			final TextView textView = (TextView)findViewById(R.id.phone2);
			if (textView != null) {
				final TextView labelView = (TextView)findViewById(R.id.phone2Label);
				final ImageButton button = (ImageButton)findViewById(R.id.phone2Button);
				final View separator = findViewById(R.id.phone23Separator);
				final RelativeLayout layout = (RelativeLayout)findViewById(R.id.phone2Layout);
				if (layout != null) {
					final String label = getString(R.string.Contact23354_phone2_label);
					if (labelView != null && !label.equals("")) {
						labelView.setText(label);
						labelView.setVisibility(View.VISIBLE);
					}
					textView.setText(phone2);
					layout.setVisibility(View.VISIBLE);
					// Only phones 3 and 4 count here, since phone 1 sits above this row.
					if (separator != null && (hasPhone3 || hasPhone4)) {
						separator.setVisibility(View.VISIBLE);
					}
					if (button != null) {
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LinkUtils.callPhone(Contact23354.this, phone2);
							}
						});
					}
				}
			}
		}

		// phone 3
		if (hasPhone3) {
			final TextView textView = (TextView)findViewById(R.id.phone3);
			if (textView != null) {
				final TextView labelView = (TextView)findViewById(R.id.phone3Label);
				final ImageButton button = (ImageButton)findViewById(R.id.phone3Button);
				final View separator = findViewById(R.id.phone34Separator);
				final RelativeLayout layout = (RelativeLayout)findViewById(R.id.phone3Layout);
				if (layout != null) {
					final String label = getString(R.string.Contact23354_phone3_label);
					if (labelView != null && !label.equals("")) {
						labelView.setText(label);
						labelView.setVisibility(View.VISIBLE);
					}
					textView.setText(phone3);
					layout.setVisibility(View.VISIBLE);
					// The last separator depends only on phone 4.
					if (separator != null && hasPhone4) {
						separator.setVisibility(View.VISIBLE);
					}
					if (button != null) {
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LinkUtils.callPhone(Contact23354.this, phone3);
							}
						});
					}
				}
			}
		}

		// phone 4
		if (hasPhone4) {
			final TextView textView = (TextView)findViewById(R.id.phone4);
			if (textView != null) {
				final TextView labelView = (TextView)findViewById(R.id.phone4Label);
				final ImageButton button = (ImageButton)findViewById(R.id.phone4Button);
				final RelativeLayout layout = (RelativeLayout)findViewById(R.id.phone4Layout);
				if (layout != null) {
					final String label = getString(R.string.Contact23354_phone4_label);
					if (labelView != null && !label.equals("")) {
						labelView.setText(label);
						labelView.setVisibility(View.VISIBLE);
					}
					textView.setText(phone4);
					// Phone 4 has no separator of its own because no row follows it.
					layout.setVisibility(View.VISIBLE);
					if (button != null) {
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LinkUtils.callPhone(Contact23354.this, phone4);
							}
						});
					}
				}
			}
		}

		// email address
		final String email = getString(R.string.Contact23354_email);
		if (!email.equals("")) {
			final TextView textView = (TextView)findViewById(R.id.email);
			if (textView != null) {
				final ImageButton button = (ImageButton)findViewById(R.id.emailButton);
				final RelativeLayout layout = (RelativeLayout)findViewById(R.id.emailLayout);
				if (layout != null) {
					textView.setText(email);
					layout.setVisibility(View.VISIBLE);
					if (button != null) {
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The address is passed with two empty strings for the remaining
								// arguments.
								LinkUtils.sendEmail(Contact23354.this, email, "", "");
							}
						});
					}
				}
			}
		}

		// website url
		final String websiteUrl = getString(R.string.Contact23354_website_url);
		if (!websiteUrl.equals("")) {
			final TextView textView = (TextView)findViewById(R.id.website);
			if (textView != null) {
				final ImageButton button = (ImageButton)findViewById(R.id.websiteButton);
				final RelativeLayout layout = (RelativeLayout)findViewById(R.id.websiteLayout);
				if (layout != null) {
					textView.setText(websiteUrl);
					layout.setVisibility(View.VISIBLE);
					if (button != null) {
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// If no activity can handle the URL, the ActivityNotFoundException
								// is caught and a short toast is shown instead of the activity
								// crashing.
								try {
									LinkUtils.openInBrowser(Contact23354.this, websiteUrl);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(Contact23354.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}
		}

		// address text
		final String addressText = getString(R.string.Contact23354_address_text);
		if (!addressText.equals("")) {
			final TextView textView = (TextView)findViewById(R.id.addressText);
			if (textView != null) {
				final ImageButton button = (ImageButton)findViewById(R.id.addressButton);
				final RelativeLayout layout = (RelativeLayout)findViewById(R.id.addressLayout);
				if (layout != null) {
					// Read here so the click handler can choose between a coordinate lookup and an
					// address search.
					final String coordinates = getString(R.string.Contact23354_address_coordinates);
					// The address string is parsed as HTML for display; for the map call and as a
					// fallback label it is flattened to plain text.
					textView.setText(Html.fromHtml(addressText));
					layout.setVisibility(View.VISIBLE);
					if (button != null) {
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String theTitle = title;
								if (theTitle.equals("")) {
									theTitle = Html.fromHtml(addressText).toString();
								}
								// Non-empty coordinates take priority; with empty coordinates the
								// plain-text address is searched instead.
								if (!coordinates.equals("")) {
									LinkUtils.openMapAtCoordinates(Contact23354.this, coordinates, theTitle);
								} else {
									LinkUtils.openMapForAddress(Contact23354.this, Html.fromHtml(addressText).toString(), theTitle);
								}
							}
						});
					}
				}
			}
		}

		// description text
		TextView descriptionView = (TextView)findViewById(R.id.description);
		View descriptionSeparator = findViewById(R.id.descriptionSeparator);
		// Both the description view and its separator must exist; if either is missing, the
		// description stays hidden.
		if (descriptionView != null && descriptionSeparator != null) {
			final String description = getString(R.string.Contact23354_description);
			if (!description.equals("")) {
				descriptionView.setText(Html.fromHtml(description));
				descriptionSeparator.setVisibility(View.VISIBLE);
				descriptionView.setVisibility(View.VISIBLE);
			}
		}

        // Called after every section is filled in, once the content layout is in its final state.
        ActivityTracker.attach(this, (LinearLayout)findViewById(R.id.contentLayout));
        ThemeHelper.apply(this);
	}

	/** Returns the intent extra key for the next phone slot. */
	private static String nextPhoneKey(String key) {
		// Slots go "" to "phone" to "secondary_phone" to "tertiary_phone", and any later call
		// stays on "tertiary_phone", so a fourth advance would reuse the third slot.
		if (key.equals("")) {
			return "phone";
		} else if (key.equals("phone")) {
			return "secondary_phone";
		} else if (key.equals("secondary_phone")) {
			return "tertiary_phone";
		} else {
			return "tertiary_phone";
		}
	}

	/** Returns the intent extra key for the next phone type slot. */
	private static String nextPhoneTypeKey(String key) {
		// Follows the same sequence as nextPhoneKey; callers advance both together so each number
		// and its type land in matching slots.
		if (key.equals("")) {
			return "phone_type";
		} else if (key.equals("phone_type")) {
			return "secondary_phone_type";
		} else if (key.equals("secondary_phone_type")) {
			return "tertiary_phone_type";
		} else {
			return "tertiary_phone_type";
		}
	}

	/** Maps a phone label to a contact phone type; 0 means a custom label. */
	private int phoneLabelType(String label) {
		// Starts as TYPE_WORK, so an empty label yields TYPE_WORK; labels equal to the work, home,
		// mobile or fax strings get their fixed types, and any other non-empty text yields
		// TYPE_CUSTOM.
		int type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		if (label.equals(getString(R.string.contact_us_phone_label_work))) {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
		} else if (label.equals(getString(R.string.contact_us_phone_label_home))) {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
		} else if (label.equals(getString(R.string.contact_us_phone_label_mobile))) {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
		} else if (label.equals(getString(R.string.contact_us_phone_label_fax))) {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
		} else if (!label.equals("")) {
			type = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
		}
		return type;
	}

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        // Relies on themeId already being set by onCreate.
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ActivityTracker.onStop(this);
    }

	@Override
    protected void onPause() {
		// The tracker is told before super.onPause, while onResume tells it after super.onResume,
		// so the tracker sees the activity as active only between those two calls.
		ActivityTracker.onPause(this);
		super.onPause();
	}

    @Override
    protected void onResume() {
        super.onResume();
		ActivityTracker.onResume(this);
    }

	@Override
	public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
	}

    @Override
    protected void onDestroy() {
		ActivityTracker.onDestroy(this);
        super.onDestroy();
		// After super.onDestroy the image view drops its drawables and the field is cleared, so
		// this activity no longer holds the decoded bitmap.
		if (imageView != null) {
			imageView.setImageDrawable(null);
 			imageView.setBackgroundDrawable(null);
			imageView = null;
		}
    }

	/**
	 * Creates a dialog.
 	 * @param id The id of the dialog.
	 * @return The dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			// Dialog id 0 is built by DialogFactory; any other id uses the default handling.
			case 0 : {
				dialog = DialogFactory.create(this);
				break;
			}
			default : {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Prepares a dialog on redisplay.
 	 * @param id The id of the dialog.
 	 * @param dialog The dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Adds nothing to the default preparation.
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Creates the options menu for the activity.
	 * @param menu The options menu.
	 * @return true if the menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.contact_us_options_menu, menu);
        // Both this screen's menu and ActionBarHelper's items are inflated into the same menu.
        ActionBarHelper.inflateMenu(menuInflater, menu);

        // Kept so the add-contact item can be reached after the menu exists.
        addContactItem = menu.findItem(R.id.add_contact);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Handles the options menu item click events.
	 * @param menuItem The option item clicked.
	 * @return true if the event was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The add-contact case always reports the event as handled, even when no contacts app is
		// found.
		boolean handled = true;
		switch (menuItem.getItemId()) {
			case R.id.add_contact : {
				String phoneKey = "";
				String typeKey = "";
				int phoneCount = 0;

				// ACTION_INSERT on the Contacts URI opens a new-contact form prefilled from the
				// extras below.
				Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

				final String activityTitle = getString(R.string.Contact23354_activity_title);
				if (!activityTitle.equals("")) {
					// The same activity title fills both the name and the company fields.
					addContactIntent.putExtra(ContactsContract.Intents.Insert.NAME, activityTitle);
					addContactIntent.putExtra(ContactsContract.Intents.Insert.COMPANY, activityTitle);
				}

				// number 1
				final String number1 = getString(R.string.Contact23354_phone1);
				if (!number1.equals("")) {
					final String numberLabel1 = getString(R.string.Contact23354_phone1_label);
					// Keys are advanced before use, so the first number present gets "phone" and
					// "phone_type" whichever resource it came from.
					phoneKey = nextPhoneKey(phoneKey);
					typeKey = nextPhoneTypeKey(typeKey);
					addContactIntent.putExtra(phoneKey, number1);
					int labelType = phoneLabelType(numberLabel1);
					// Known types are sent as an int; a custom label is sent as the label text
					// itself in the type extra.
					if (labelType != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
						addContactIntent.putExtra(typeKey, labelType);
					} else {
						addContactIntent.putExtra(typeKey, numberLabel1);
					}
					phoneCount++;
				}

				// number 2
				final String number2 = getString(R.string.Contact23354_phone2);
				if (!number2.equals("")) {
					final String numberLabel2 = getString(R.string.Contact23354_phone2_label);
					phoneKey = nextPhoneKey(phoneKey);
					typeKey = nextPhoneTypeKey(typeKey);
					addContactIntent.putExtra(phoneKey, number2);
					int labelType = phoneLabelType(numberLabel2);
					if (labelType != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
						addContactIntent.putExtra(typeKey, labelType);
					} else {
						addContactIntent.putExtra(typeKey, numberLabel2);
					}
					phoneCount++;
				}

				// number 3
				final String number3 = getString(R.string.Contact23354_phone3);
				if (!number3.equals("")) {
					final String numberLabel3 = getString(R.string.Contact23354_phone3_label);
					phoneKey = nextPhoneKey(phoneKey);
					typeKey = nextPhoneTypeKey(typeKey);
					addContactIntent.putExtra(phoneKey, number3);
					int labelType = phoneLabelType(numberLabel3);
					if (labelType != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
						addContactIntent.putExtra(typeKey, labelType);
					} else {
						addContactIntent.putExtra(typeKey, numberLabel3);
					}
					phoneCount++;
				}

				// number 4
				if (phoneCount < 3) {
					final String number4 = getString(R.string.Contact23354_phone4);
					if (!number4.equals("")) {
						final String numberLabel4 = getString(R.string.Contact23354_phone4_label);
						phoneKey = nextPhoneKey(phoneKey);
						typeKey = nextPhoneTypeKey(typeKey);
						addContactIntent.putExtra(phoneKey, number4);
						final int labelType = phoneLabelType(numberLabel4);
						if (labelType != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
							addContactIntent.putExtra(typeKey, labelType);
						} else {
							addContactIntent.putExtra(typeKey, numberLabel4);
						}
					}
				}

				// email address
				final String email = getString(R.string.Contact23354_email);
				if (!email.equals("")) {
					addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
					// The e-mail is always tagged as a work address.
					addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				}

				// postal address
				final String postal = getString(R.string.Contact23354_address_text);
				if (!postal.equals("")) {
					// HTML markup is removed so the contacts form receives plain text; the address
					// is tagged as a work address.
					addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL, Html.fromHtml(postal).toString());
					addContactIntent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				}

				try {
					// If no contacts app can take the intent, a short toast is shown instead of
					// the activity crashing.
					startActivity(addContactIntent);
				} catch (ActivityNotFoundException e) {
                    Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default : {
                // Other items go to ActionBarHelper first, and only if it declines does the
                // default handling run.
                if (ActionBarHelper.handleOptionsItem(this, menuItem)) {
                    handled = true;
                } else {
                    handled = super.onOptionsItemSelected(menuItem);
                }
				break;
			}
		}
		return handled;
	}


}
