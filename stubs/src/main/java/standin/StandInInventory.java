// Stand-in for the server, written from what BlockSigningPlugin calls; not the real server.
package standin;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's 36 slots, null where empty, and the held slot (0 to 8). */
public final class StandInInventory implements PlayerInventory {
    /**
     * Only the 36 storage slots exist, whereas a real player inventory also holds armour and
     * off-hand slots.
     */
    private final ItemStack[] slots = new ItemStack[36];
    private int heldSlot;

    @Override
    public ItemStack[] getContents() { return slots.clone(); }

    @Override
    public ItemStack getItemInMainHand() {
        return slots[heldSlot] == null ? new ItemStack(Material.AIR) : slots[heldSlot];
    }

    @Override
    public void remove(ItemStack item) {
        for (int i = 0; i < slots.length; i++) {
            if (item.equals(slots[i])) slots[i] = null;
        }
    }

    /** Fills each stack up to the game's own stack size. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> notStored = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            int amount = items[n].getAmount();
            int max = items[n].getType().getMaxStackSize();
            for (int i = 0; i < slots.length && amount > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(items[n]) && slots[i].getAmount() < max) {
                    int moved = Math.min(amount, max - slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int i = 0; i < slots.length && amount > 0; i++) {
                if (slots[i] == null) {
                    slots[i] = items[n].clone();
                    slots[i].setAmount(Math.min(amount, max));
                    amount -= slots[i].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = items[n].clone();
                rest.setAmount(amount);
                notStored.put(n, rest);
            }
        }
        return notStored;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> notFound = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack wanted = items[n].clone();
            for (int i = 0; i < slots.length && wanted.getAmount() > 0; i++) {
                if (slots[i] != null && slots[i].isSimilar(wanted)) {
                    int taken = Math.min(wanted.getAmount(), slots[i].getAmount());
                    slots[i].setAmount(slots[i].getAmount() - taken);
                    if (slots[i].getAmount() == 0) slots[i] = null;
                    wanted.setAmount(wanted.getAmount() - taken);
                }
            }
            if (wanted.getAmount() > 0) notFound.put(n, wanted);
        }
        return notFound;
    }

    public ItemStack getItem(int slot) { return slots[slot]; }
    /**
     * Keeps the stack passed, so later changes to it change the slot, whereas the server's setItem
     * stores a copy.
     */
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
    public void setHeldItemSlot(int slot) { heldSlot = slot; }

    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }
}
