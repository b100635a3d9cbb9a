/*
 * Runs the premium purchase and promocode screen, sending user actions to the hosting Donate
 * activity and offering public methods that the host calls to update the display. onCreateView
 * binds the views and decides whether the purchase buttons are usable. The promocode flow runs in
 * order: btnPromocode reveals the input, submit passes the code to the host and shows a wait
 * image, and the host then calls setWaitInvisible and either setPromocodeSuccess or
 * setPromocodeFail. The public setters touch views assigned in onCreateView, so they must only be
 * called after it has run.
 */
package com.teldatec.gamesfeed;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldatec.gamesfeed.datahandling.DataLoader;
import com.teldatec.gamesfeed.datahandling.DatabaseHandler;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class DonateFragment extends GamesFeedFragment implements View.OnClickListener {

	private EditText etPromocode;

	private Button btnMonthlyPremium, btnLifetimePremium;
	private Button btnPromocode, btnPromocodeConfirm;

	private ImageView ivPromocodeWait;
	private TextView tvPromocodeCorrect;
	private TextView tvPromocodeIncorrect;
	private TextView tvPremiumThanks;

	DataLoader dl;
	DatabaseHandler db;

	SharedPreferences preferences;

	private View view;

	private Donate donate;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.donatefragment, container, false);

		analyticsRegisterScreen(getString(R.string.title_fragment_donate));

		// The hosting activity must be a Donate, or this cast throws ClassCastException; every
		// purchase and promocode request goes through this reference.
		donate = (Donate) getActivity();

		db = new DatabaseHandler(getActivity());
		dl = new DataLoader(getActivity(), db);

		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		btnMonthlyPremium = (Button) view.findViewById(R.id.btnMonthlyPremium);
		btnLifetimePremium = (Button) view.findViewById(R.id.btnLifetimePremium);

		tvPremiumThanks = (TextView) view.findViewById(R.id.tvPremiumThanks);

		// For a premium user the purchase buttons are hidden and never get a listener, so they
		// cannot start a purchase.
		if(isPremiumUser()) {
			setAlreadyHasPremium();
		} else {
			btnMonthlyPremium.setOnClickListener(this);
			btnLifetimePremium.setOnClickListener(this);
		}
		
		btnPromocode = (Button) view.findViewById(R.id.btnPromocode);
		btnPromocode.setOnClickListener(this);

		btnPromocodeConfirm = (Button) view.findViewById(R.id.btnPromocodeConfirm);
		btnPromocodeConfirm.setOnClickListener(this);

		etPromocode = (EditText) view.findViewById(R.id.etPromocode);

		// Both the search and done keyboard actions submit and return true to consume the event;
		// any other action returns false so default handling still runs.
		etPromocode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					submit();
					handled = true;
				} else if(actionId == EditorInfo.IME_ACTION_DONE) {
					submit();
					handled = true;
				}
				return handled;
			}
		});

		ivPromocodeWait = (ImageView) view.findViewById(R.id.ivPromocodeWait);
		tvPromocodeCorrect = (TextView) view.findViewById(R.id.tvPromocodeCorrect);
		tvPromocodeIncorrect = (TextView) view.findViewById(R.id.tvPromocodeIncorrect);

		return view;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnMonthlyPremium:
				analyticsRegisterEvent("Premium", "Initiated purchase", "Monthly");
				// The host receives 0 for the monthly button and 1 for the lifetime button;
				// startPurchase decides what each index means.
				donate.startPurchase(0);
				break;
			case R.id.btnLifetimePremium:
				analyticsRegisterEvent("Premium", "Initiated purchase", "Lifetime");
				donate.startPurchase(1);
				break;
			case R.id.btnPromocode:
				// This swaps the promocode button for the input field and confirm button; nothing
				// in this class shows btnPromocode again.
				btnPromocodeConfirm.setVisibility(View.VISIBLE);
				btnPromocode.setVisibility(View.GONE);
				etPromocode.setVisibility(View.VISIBLE);
				break;
			case R.id.btnPromocodeConfirm:
				submit();
				break;
			default:
				break;
		}
	}

	/**
	 * Empty input is ignored and the field stays open. Otherwise the code is sent once, and the
	 * field and confirm button are hidden so it cannot be resent while waiting. The wait image
	 * stays visible until the host calls setWaitInvisible.
	 */
	private void submit() {
		if(!etPromocode.getText().toString().contentEquals("")) {
			analyticsRegisterEvent("Premium", "Initiated promocode", "Init");
			donate.promocodeProcess(etPromocode.getText().toString());
			btnPromocodeConfirm.setVisibility(View.GONE);
			etPromocode.setVisibility(View.GONE);
			ivPromocodeWait.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each label is built from string resources plus the price. For example, a monthly price of
	 * "2,99" gives "<premium_monthly> - 2,99/<premium_monthly_addendum>".
	 */
	public void updatePrices(String monthlyPremiumPrice, String lifetimePremiumPrice) {
		btnMonthlyPremium.setText(getString(R.string.premium_monthly) + " - " + monthlyPremiumPrice + "/" + getString(R.string.premium_monthly_addendum));
		btnLifetimePremium.setText(getString(R.string.premium_lifetime) + " - " + lifetimePremiumPrice);
	}

	public void setAlreadyHasPremium() {
		btnLifetimePremium.setVisibility(View.GONE);
		btnMonthlyPremium.setVisibility(View.GONE);
		tvPremiumThanks.setVisibility(View.VISIBLE);
	}

	public void setWaitInvisible() {
		ivPromocodeWait.setVisibility(View.GONE);
	}

	/**
	 * Only the result text is shown here; the wait image is hidden separately through
	 * setWaitInvisible.
	 */
	public void setPromocodeSuccess() {
		tvPromocodeCorrect.setVisibility(View.VISIBLE);
		analyticsRegisterEvent("Donate", "Initiated promocode", "Success");
	}

	public void setPromocodeFail() {
		tvPromocodeIncorrect.setVisibility(View.VISIBLE);
		analyticsRegisterEvent("Donate", "Initiated promocode", "Fail");
	}

	/**
	 * The decimal separator comes from the default-locale NumberFormat, with "." as the fallback
	 * when that format is not a DecimalFormat. Cents are always "00", so 5 gives "€ 5,00" in a
	 * comma locale and "€ 5.00" otherwise.
	 */
	public String euroFormat(int euros) {
		String decSeparator = ".";
		NumberFormat nf = NumberFormat.getInstance();
		if (nf instanceof DecimalFormat) {
			DecimalFormatSymbols symbols = ((DecimalFormat)nf).getDecimalFormatSymbols();
			decSeparator = String.valueOf(symbols.getDecimalSeparator());
		}
		return "€ " + euros + decSeparator + "00";
	}
}
