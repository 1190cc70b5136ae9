/*
 * Builds shop items from semicolon-separated "key,value" text and exposes their id, price, cash
 * text and drawable. Each id is a power of two. The constructor turns that id into a position in
 * the shared image table, which getDrawableResource then reads. Price and cash text both look up
 * the current player on each call, so the same item can show different figures depending on
 * whether the player holds the touchcard item.
 */
package com.selmedex.scramble.shop;

import com.selmedex.client.Player;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.ResourceNotAvailableException;

import java.math.BigDecimal;
import java.math.BigInteger;

public class Item {
    /**
     * Debug Tag
     */
    private static final String TAG = "Item";


    public static final BigInteger ID_TOUCHCARD      = new BigInteger("1");
    public static final BigInteger ID_OFFLINE_PACK   = new BigInteger("2");


    public static final BigInteger ID_WORDS_FOR_TIME         = new BigInteger("4");
    public static final BigInteger ID_BONUS_TIME             = new BigInteger("8");
    public static final BigInteger ID_REVERSE_TICKING        = new BigInteger("16");
    public static final BigInteger ID_THE_SHOW_MUST_GO_ON    = new BigInteger("32");
    public static final BigInteger ID_ABILITY_PACK           = new BigInteger("64");
    public static final BigInteger ID_DOUBLE_SLOT            = new BigInteger("128");
    public static final BigInteger ID_TRIPPLE_SLOT           = new BigInteger("256");
    public static final BigInteger ID_ABILITY_CLONER         = new BigInteger("512");


    /**
     * The order must match the id exponents: position k holds the image for id 2^k. For example,
     * id 16 gives index 4 and so item_16.
     */
    public static final int[] itemResourceMap = {

        R.drawable.item_1,
        R.drawable.item_2,
        R.drawable.item_4,
        R.drawable.item_8,
        R.drawable.item_16,
        R.drawable.item_32,
        R.drawable.item_64,
        R.drawable.item_128,
        R.drawable.item_256,
        R.drawable.item_512

    };

    private BigInteger id;
    private BigInteger antirequisite;
    private int index;
    private String name;
    private String description;
    private int price;
    private int cash;
    private int cashcard;


    /**
     * Any failure during the lookup, such as an index outside the table, is reported as
     * ResourceNotAvailableException.
     */
    public int getDrawableResource() throws ResourceNotAvailableException {
        try {
            return itemResourceMap[index];

        } catch (Throwable e) {
            throw new ResourceNotAvailableException();
        }
    }

    public BigInteger getId() {
        return id;
    }

    public BigInteger getAntirequisite() {
        return antirequisite;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        // With an account and the touchcard, non-negative prices are halved by integer division,
        // so 75 becomes 37. Negative prices are never halved.
        return (price >= 0 && Player.defineAccount() && Player.getPlayer().hasItem(ID_TOUCHCARD)) ? price/2 : price;
    }

    /**
     * Values are in cents, and the touchcard picks cashcard over cash. For example, 1205 gives
     * d=12 and c=5, so "$12.05", while 1230 gives "$12.30".
     */
    public String getCashText() {
        int c = (Player.defineAccount() && Player.getPlayer().hasItem(ID_TOUCHCARD)) ? cashcard : cash;
        int d = c/100;
        c %= 100;
        return (c < 10) ? "$" + d + ".0" + c : "$" + d + "." + c;
    }



    /**
     * Segments whose key is not recognised are skipped. The split limit of 2 keeps any later
     * commas inside the value. A recognised key with no comma after it has no pair[1], so reading
     * it throws.
     */
    Item (String data) {
        String datas[] = data.split(";");
        for (String s : datas) {
            String[] pair = s.split(",", 2);
            if (pair[0].equals("id")) {
                id = new BigInteger(pair[1]);

            } else if (pair[0].equals("price")) {
                price = Integer.parseInt(pair[1]);

            } else if (pair[0].equals("cash")) {
                cash = Integer.parseInt(pair[1]);

            } else if (pair[0].equals("cashcard")) {
                cashcard = Integer.parseInt(pair[1]);

            } else if (pair[0].equals("name")) {
                name = pair[1];

            } else if (pair[0].equals("description")) {
                description = pair[1];

            } else if (pair[0].equals("antirequisite")) {
                antirequisite = new BigInteger(pair[1]);

            }
        }
        // An item that names no antirequisite gets zero.
        if (antirequisite == null) {
            antirequisite = new BigInteger("0");

        }
        // ids are powers of two; the exponent is the index into itemResourceMap
        index = (int) Math.round((Common.bigLog10(new BigDecimal(id), 10).doubleValue() /
                                  Common.bigLog10(new BigDecimal(2), 10).doubleValue()));
    }
}
