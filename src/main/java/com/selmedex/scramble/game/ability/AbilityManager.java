/*
 * Builds the row of ability slots on the game screen and tracks which abilities fill them, which
 * have been spent and when each active one expires. The constructor sizes the row from the
 * player's owned items and creates, per slot, a container view, an icon view and a press
 * animation. Before the game starts a tap removes the slotted ability; once it is running a tap
 * activates it. Activation marks the ability used, records an expiry time in the shared
 * expirationTimestamp map and starts the animation, whose end callback replays it until that time
 * passes and then shows the spent icon. Slot contents can be saved to and restored from a
 * comma-separated id string.
 */
package com.selmedex.scramble.game.ability;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selmedex.client.FlurryHandler;
import com.selmedex.client.Player;
import com.selmedex.scramble.Common;
import com.selmedex.scramble.R;
import com.selmedex.scramble.SoundManager;
import com.selmedex.scramble.game.GameActivity;
import com.selmedex.scramble.notification.Notification;
import com.selmedex.scramble.notification.NotificationPanel;
import com.selmedex.scramble.shop.Item;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AbilityManager
{
    protected static final String TAG = "AbilityManager";

    public static final int COIN_PER_ITEM_USE = 5;
    
    /**
     * Ordered slot contents; index i matches the views with ids 100 + i and 200 + i. Entries may
     * be null after loadFromString, and removing one shifts later entries left.
     */
    private List<Ability> slot;
    
    private int slotCount;
    private boolean clonable;
    /**
     * One press animation per slot, in slot order; the end callback finds its slot by looking
     * itself up here.
     */
    private List<Animation> animations = new ArrayList<Animation>();
    /**
     * Expiry time in epoch milliseconds keyed by ability id, not by slot, so slots holding the
     * same id share one timer. Entries are never removed; a past time simply means inactive.
     */
    private HashMap<Integer, Long> expirationTimestamp = new HashMap<Integer, Long>();
    
    private WeakReference<LinearLayout> itemPanel;
    private WeakReference<GameActivity> game;
    
    public AbilityManager(GameActivity g, int gap, int charHeight)
    {
        slot = new ArrayList<Ability>();
        
        game = new WeakReference<GameActivity>(g);
        
        RelativeLayout.LayoutParams rllp =
                new RelativeLayout.LayoutParams(Common.percentWidthToPixel(45), (int) (charHeight * 1.5));
        rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rllp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        
        itemPanel = new WeakReference<LinearLayout>((LinearLayout) g.findViewById(R.id.itemPanel));
        itemPanel.get().setLayoutParams(rllp);
        itemPanel.get().setPadding(Common.percentWidthToPixel(1), 0, Common.percentWidthToPixel(1), 0);
        
        // The larger upgrade wins: owning the triple slot gives 3 even if the double slot is also
        // owned, and with neither there is 1.
        if(Player.getPlayer().hasItem(Item.ID_TRIPPLE_SLOT))
        {
            slotCount = 3;
        }
        else if(Player.getPlayer().hasItem(Item.ID_DOUBLE_SLOT))
        {
            slotCount = 2;
        }
        else
        {
            slotCount = 1;
        }
        
        clonable = Player.getPlayer().hasItem(Item.ID_ABILITY_CLONER);
        
        for(int i = 0; i < slotCount; i++)
        {
            final Animation anim = (AnimationUtils.loadAnimation(g.getBaseContext(), R.anim.itempressed));
            
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                
                @Override
                public void onAnimationStart(Animation animation)
                {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
                
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // The manager holds only weak references, so the views or activity may be
                    // gone; outside the running state the replay stops and the slot keeps its
                    // current look.
                    if(itemPanel.get() == null || game.get() == null
                            || game.get().getGameState() != GameActivity.GAME_STATE_RUNNING)
                    {
                        return;
                    }
                    
                    int index = -1;
                    for(int i = 0; i < animations.size(); i++)
                    {
                        if(animation == animations.get(i))
                        {
                            index = i;
                        }
                    }
                    
                    if(index >= 0 && slot.size() > index && slot.get(index) != null)
                    {
                        // Restarting the same animation on the slot container keeps it cycling
                        // until the ability's expiry passes; after that the icon is cleared and
                        // the spent background is set.
                        if(abilityIsActive(slot.get(index).getId()))
                        {
                            
                            itemPanel.get().findViewById(200 + index).startAnimation(animation);
                        }
                        else
                        {
                            ((ImageView) itemPanel.get().findViewById(100 + index)).setImageDrawable(null);
                            itemPanel.get().findViewById(100 + index)
                                    .setBackgroundResource(R.drawable.item_starused);
                        }
                    }
                }
            });
            
            animations.add(anim);
            
            RelativeLayout rl = new RelativeLayout(g.getBaseContext());
            LinearLayout.LayoutParams llp =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) (charHeight * 1.2));
            llp.weight = 1;
            llp.bottomMargin = Common.percentHeightToPixel(0.15f);
            rl.setLayoutParams(llp);
            llp.gravity = Gravity.CENTER;
            ImageView icon = new ImageView(g.getBaseContext());
            RelativeLayout.LayoutParams iconParams =
                    new RelativeLayout.LayoutParams((int) (charHeight * 1.2), (int) (charHeight * 1.2));
            iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            icon.setBackgroundResource(R.drawable.item_starground);
            icon.setLayoutParams(iconParams);
            // Icons get ids 100 + i and containers 200 + i; the rest of the class finds slot views
            // through these offsets, and the tag carries i for the click handler.
            icon.setId(100 + i);
            icon.setPadding(Common.percentHeightToPixel(1.5f), Common.percentHeightToPixel(1.5f),
                    Common.percentHeightToPixel(1.5f), Common.percentHeightToPixel(1.5f));
            rl.addView(icon);
            rl.setTag(i);
            rl.setId(200 + i);
            rl.setSoundEffectsEnabled(false);
            rl.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Before the game starts a tap empties the slot; afterwards it tries to
                    // activate it, which is refused for an already-used ability.
                    if(game.get().getGameState() == GameActivity.GAME_STATE_NOT_STARTED)
                    {
                        SoundManager.playButtonPressed();
                        int ind = (Integer) v.getTag();
                        removeAbility(ind);
                    }
                    else
                    {
                        int ind = (Integer) v.getTag();
                        activateAbility(ind);
                    }
                }
            });
            
            itemPanel.get().addView(rl);
        }
    }
    
    public boolean removeAbility()
    {
        // With an empty list the index is -1 and the call returns false.
        return removeAbility(slot.size() - 1);
    }
    
    public boolean removeAbility(int ind)
    {
        if(ind >= 0 && ind < slot.size() && slot.get(ind) != null)
        {
            int rmv = slot.remove(ind).getId();
            
            if(!Player.getPlayer().hasItem(Item.ID_ABILITY_CLONER))
                game.get().addAbilityToMask(rmv);
            
            refreshItemPanel();
            return true;
        }
        return false;
    }
    
    public boolean addAbility(int id)
    {
        if(slot == null || itemPanel.get() == null)
            return false;
        
        if(slot.size() == slotCount)
        {
            // all slots are full
            return false;
        }
        
        // When pnp is negative the player must afford every slotted ability plus the new one: with
        // two abilities slotted the total is 10, so at least 15 coins are needed.
        if(game.get().pnp < 0 && Player.getPlayer().getCoin() < getTotalCost() + COIN_PER_ITEM_USE)
        {
            NotificationPanel.showNotification(new Notification("You don't have enough coins"));
            return false;
        }
        
        Ability a = new Ability(id);
        
        // A repeated id is refused unless clonable is set; with it the same id may fill several
        // slots.
        if(slot.contains(a) && !clonable)
        {
            return false;
        }
        
        // The add animation plays on the container at the next free index, read before the ability
        // is appended.
        itemPanel.get().findViewById(200 + slot.size()).startAnimation(
                AnimationUtils.loadAnimation(itemPanel.get().getContext(), R.anim.itemadd));
        slot.add(new Ability(id));
        
        refreshItemPanel();
        return true;
    }
    
    public void refreshItemPanel()
    {
        if(slot == null || itemPanel.get() == null)
            return;
        
        for(int i = 0; i < slotCount; i++)
        {
            ImageView icon = ((ImageView) itemPanel.get().findViewById(100 + i));
            // Icons are drawn from Item.itemResourceMap indexed by ability id; slots past the list
            // end or holding null are cleared.
            if(slot.size() > i && slot.get(i) != null)
                icon.setImageResource(Item.itemResourceMap[slot.get(i).getId()]);
            else
                icon.setImageDrawable(null);
        }
    }
    
    public void renewAbility(int id)
    {
        // Only an ability still running is extended, and the expiry is reset to now plus its full
        // duration rather than added to the time left: with 2 s left on a 5000 ms ability, it
        // becomes 5 s left.
        if(abilityIsActive(id))
        {
            expirationTimestamp.put(id, System.currentTimeMillis() + Ability.DURATIONS_MS[id]);
        }
    }
    
    public boolean activateAbility(int index)
    {
        if(slot == null || itemPanel.get() == null || index >= slot.size() || slot.get(index) == null)
            return false;
        Ability a = slot.get(index);
        // Each slotted ability fires once; a used one stays in its slot but cannot be activated
        // again.
        if(a.isUsed())
            return false;
        
        SoundManager.playButtonPressed();        
        itemPanel.get().findViewById(index + 200).startAnimation((animations.get(index)));
        itemPanel.get().findViewById(index + 100).setBackgroundResource(R.drawable.item_staractive);
        a.setUsed(true);
        
        // Storing by id means activating a second slot of the same id overwrites the first one's
        // expiry instead of adding to it.
        expirationTimestamp.put(a.getId(), System.currentTimeMillis() + Ability.DURATIONS_MS[a.getId()]);
        FlurryHandler.logAbilityUse(a.getId() + "");
        
        return true;
    }
    
    public boolean activateAbilityId(int id)
    {
        if(slot == null)
            return false;
        Ability dummy = new Ability(id);
        int ind = -1;
        // There is no early exit, so when clones share the id the last matching slot is the one
        // activated.
        for(int x = 0; x < slot.size(); x++)
        {
            if(dummy.equals(slot.get(x)))
            {
                ind = x;
            }
        }
        
        if(ind >= 0)
        {
            return activateAbility(ind);
        }
        
        return false;
    }
    
    public boolean abilityIsActive(int id)
    {
        if(expirationTimestamp.containsKey(id))
            return expirationTimestamp.get(id) > System.currentTimeMillis();
        return false;
    }
    
    public boolean abilitiesAreActive()
    {
        boolean ret = false;
        // True when any stored expiry lies in the future; expired entries stay in the map and just
        // contribute false.
        for(Map.Entry<Integer, Long> item : expirationTimestamp.entrySet())
        {
            ret |= item.getValue() > System.currentTimeMillis();
        }
        return ret;
    }
    
    public String getItemString()
    {
        String ret = "";
        for(int i = 0; i < slotCount; i++)
        {
            // One entry per slot, with 0 for empty, null or used slots: slotCount 3 holding an
            // unused id 4 and a used id 2 yields ",4,0,0", trimmed below to "4,0,0".
            if(i >= slot.size() || slot.get(i) == null || slot.get(i).isUsed())
                ret += ",0";
            else
                ret += "," + slot.get(i).getId();
        }
        
        if(ret.length() > 0)
            ret = ret.substring(1);
        
        return ret;
    }
    
    public void loadFromString(String data)
    {
        if(data == null)
            return;
        
        // Reverses getItemString: "4,0,0" appends Ability(4), null, null. Entries are appended to
        // whatever is already slotted, restored abilities start unused, and a non-numeric entry
        // makes Integer.parseInt throw NumberFormatException.
        String[] ids = data.split(",");
        for(String s : ids)
        {
            int id = Integer.parseInt(s);
            if(id == 0)
                slot.add(null);
            else
                slot.add(new Ability(id));
        }
        
        refreshItemPanel();
    }
    
    public int getTotalCost(){
        // Counts every list entry, including null ones restored from a saved string, at
        // COIN_PER_ITEM_USE each.
        return slot.size() * COIN_PER_ITEM_USE;
    }
}
