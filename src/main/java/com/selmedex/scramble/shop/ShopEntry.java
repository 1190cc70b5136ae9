/*
 * Builds one row of a shop list and fills it from an Item. The row shows an icon on the left, the
 * item name across the top, and two bottom slots, each a token icon beside a text, plus a
 * "Purchased" label that sits in the same bottom-left slot. The constructor creates every child
 * view in setupLayout and then calls refreshData, which fills in the texts and icon. refreshData
 * then picks which bottom views show, based on whether the player owns the item and whether its
 * price is negative.
 */
package com.selmedex.scramble.shop;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selmedex.client.Player;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.ResourceNotAvailableException;

public class ShopEntry extends RelativeLayout {
    private static final String TAG = "ShopEntry";

    private ImageView icon;
    private TextView name;
    private TextView dollar;
    private TextView price;
    private LinearLayout dollarLayout;
    private LinearLayout priceLayout;
    private TextView purchasedText;

    public ShopEntry(Context context, Item item) {
        super(context);

        // setupLayout must run first because refreshData writes into the child views it creates,
        // which are null until then.
        setupLayout();
        refreshData(item);
    }

    /**
     * All sizes are percentages of the screen, so rows scale with the device. The icon is a square
     * with the row's height, and each bottom slot is half that height.
     */
    private void setupLayout() {
        int horPad = Common.percentWidthToPixel(3);
        int verPad = Common.percentHeightToPixel(2);
        int height = Common.percentHeightToPixel(12);
        int width = Common.percentWidthToPixel(60);
        int font = Common.getFontDp(16);
        int priceoffset = Common.percentWidthToPixel(3);

        setPadding(horPad, verPad, horPad, verPad);

        //Icon
        icon = new ImageView(getContext());
        // The id must be set before RIGHT_OF rules read icon.getId(); without it the name and
        // bottom slots could not be placed beside the icon.
        icon.setId(600);
        LayoutParams iconParams = new LayoutParams(height, height);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        iconParams.rightMargin = Common.percentWidthToPixel(1.5f);
        icon.setLayoutParams(iconParams);
        addView(icon);

        name = new TextView(getContext());
        LayoutParams nameParams = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        nameParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        nameParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        nameParams.leftMargin = Common.percentWidthToPixel(1);
        Common.setupTextFont(name);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font);
        name.setTextColor(Color.BLACK);
        name.setLayoutParams(nameParams);
        name.setId(501);
        addView(name);

        dollarLayout = new LinearLayout(getContext());
        dollarLayout.setOrientation(LinearLayout.HORIZONTAL);
        dollarLayout.setGravity(Gravity.CENTER_VERTICAL);
        // The two bottom slots split the name width unevenly and together always add up to it. For
        // example, width 600 and priceoffset 30 give 270 here and 330 for priceLayout.
        LayoutParams dollarLayoutParams = new LayoutParams(width / 2 - priceoffset, height / 2);
        dollarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        dollarLayoutParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        dollarLayout.setLayoutParams(dollarLayoutParams);

        LinearLayout.LayoutParams dollarIconParams = new LinearLayout.LayoutParams(height / 2, height / 2);
        View dollarIcon = new View(getContext());
        dollarIcon.setBackgroundResource(R.drawable.notification_token);
        dollarIcon.setLayoutParams(dollarIconParams);
        dollarLayout.addView(dollarIcon);

        LinearLayout.LayoutParams dollarTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height / 2);
        dollarTextParams.leftMargin = Common.percentWidthToPixel(1.5f);
        dollar = new TextView(getContext());
        Common.setupTextFont(dollar);
        dollar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 0.95));
        dollar.setTextColor(Color.BLACK);
        dollar.setLayoutParams(dollarTextParams);
        dollar.setGravity(Gravity.CENTER_VERTICAL);
        dollarLayout.setId(602);
        dollarLayout.addView(dollar);

        addView(dollarLayout);

        priceLayout = new LinearLayout(getContext());
        priceLayout.setOrientation(LinearLayout.HORIZONTAL);
        priceLayout.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams priceLayoutParams = new LayoutParams(width / 2 + priceoffset, height / 2);
        priceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        priceLayoutParams.addRule(RelativeLayout.RIGHT_OF, dollarLayout.getId());
        priceLayout.setLayoutParams(priceLayoutParams);

        LinearLayout.LayoutParams priceIconParams = new LinearLayout.LayoutParams(height / 2, height / 2);
        View priceIcon = new View(getContext());
        priceIcon.setBackgroundResource(R.drawable.notification_token);
        priceIcon.setLayoutParams(priceIconParams);
        priceLayout.addView(priceIcon);

        LinearLayout.LayoutParams priceTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height / 2);
        priceTextParams.leftMargin = Common.percentWidthToPixel(1.5f);
        price = new TextView(getContext());
        Common.setupTextFont(price);
        price.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 0.95));
        price.setTextColor(Color.BLACK);
        price.setLayoutParams(priceTextParams);
        price.setGravity(Gravity.CENTER_VERTICAL);
        priceLayout.addView(price);

        addView(priceLayout);

        //If item is bought
        purchasedText = new TextView(getContext());
        // The label takes the same bottom-left position as dollarLayout. Its height is half the
        // row rounded down by integer division, then made 10% taller and truncated. For example,
        // height 121 gives 60, then 66.
        LayoutParams purchasedParams = new LayoutParams(Common.percentWidthToPixel(30), (int) ((height / 2) * 1.1));
        purchasedParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        purchasedParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
        Common.setupTextFont(purchasedText);
        purchasedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (int) (font * 0.85));
        purchasedText.setTextColor(Color.BLACK);
        purchasedText.setBackgroundResource(R.drawable.menu_button_background);
        purchasedText.setLayoutParams(purchasedParams);
        purchasedText.setGravity(Gravity.CENTER);
        purchasedText.setText("Purchased");

        addView(purchasedText);
    }

    /**
     * Can be called again with another item to reuse this row, so every branch sets the visibility
     * of each of the three bottom views it touches.
     */
    public void refreshData(Item item) {
        name.setText(item.getName());
        dollar.setText(item.getCashText());
        try {
            icon.setImageResource(item.getDrawableResource());
        } catch (ResourceNotAvailableException e) {
            // Clears the image so a reused row does not keep the previous item's icon when the new
            // one has no drawable.
            icon.setImageDrawable(null);
        }

        // An owned item hides both cost slots and shows only the "Purchased" label.
        if (Player.getPlayer().hasItem(item.getId())) {
            dollarLayout.setVisibility(GONE);
            priceLayout.setVisibility(GONE);
            purchasedText.setVisibility(VISIBLE);
        } else {
            purchasedText.setVisibility(GONE);
            // With a negative price, priceLayout is INVISIBLE rather than GONE, so it keeps its
            // space. Its text is also not updated, so any earlier value stays on the hidden view.
            if (item.getPrice() < 0) {
                dollarLayout.setVisibility(VISIBLE);
                priceLayout.setVisibility(INVISIBLE);
            } else {
                dollarLayout.setVisibility(VISIBLE);
                priceLayout.setVisibility(VISIBLE);
                price.setText(Common.numberWithComma(item.getPrice()));
            }
        }

        // Stores the item on the view so code holding only the row can get back the item it shows.
        setTag(item);
    }
}
