/*
 * Keeps a per-user ledger of item quantity changes in the item_acquirements table and reconciles
 * it with the server. Each local change adds a row holding the delta in quantity and the resulting
 * total in revised_quantity; rows whose revised_at is NULL are unsent. sendUnsentRecords sums the
 * unsent deltas per item and sorts the items into three batches: no net change, net gain
 * (acquireItems) and net loss (consumeItems). The end of each batch goes through sentRecord, which
 * writes the server quantities back and marks the rows revised. A round flag and a part counter
 * let only one round run at a time, and failures retry on the main looper with a doubling delay.
 */
package com.garbevan.api.db;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.garbevan.Item;
import com.garbevan.ItemOwnership;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanError;
import com.garbevan.api.manager.IntrospectionManager;
import com.garbevan.api.manager.ItemManager;
import com.garbevan.api.manager.MasterManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

public class ItemHistory {
	/**
	 * The table name is used by the queries; the INSERT and UPDATE strings spell the name out, so
	 * renaming the table means editing those strings too.
	 */
	private final static String TABLENAME = "item_acquirements";
	/**
	 * Created eagerly at class load, so getInstance never returns null.
	 */
	private static ItemHistory mInstance = new ItemHistory();
	/**
	 * Set when sendUnsentRecords starts a round. It is cleared when the last part of the round
	 * ends, when there was nothing to send, or when a scheduled retry fires.
	 */
	private boolean mSynchronizingWithServer;
	/**
	 * Parts of the current round still to end: the merged items, the acquire and the consume batch.
	 */
	private int mRoundParts;
	/**
	 * Retry delay in seconds. The field starts at 0, and the first failure makes it 1; each
	 * further failure doubles it (1, 2, 4, 8). Any successful part resets it to 1, so the next
	 * failure waits 2 seconds.
	 */
	private int mRetryDelay;
	/**
	 * Maps an item id string to the highest row id included in the current round. updateQuantity
	 * marks only unsent rows with ids up to this bound, so rows inserted while the round is in
	 * flight stay unsent for the next round. The map is replaced when the round ends.
	 */
	private HashMap<String, Integer> synchronizingRecordId = new HashMap<String, Integer>();

	/**
	 * Requests waiting for an answer, each paired with its int item id. sendUnsentRecords takes a
	 * snapshot of this list and clears it at the start of each round; the failure handlers add
	 * failed requests back.
	 */
	private ArrayList<Pair<Integer,ChangeItemQuantityListener>> mChangeItemQuantityListeners = new ArrayList<Pair<Integer,ChangeItemQuantityListener>>();

	public static ItemHistory getInstance() {
		return mInstance;
	}

	/**
	 * Pushes local unsent changes first, then pulls the server's full ownership list and applies
	 * it. The callback comes from ItemManager.fetchItemOwnerships.
	 */
	public void startSynchronizationWithServer(final syncServerListener listener) {
		PNLog.d(LogFilter.DB, "Server Sync Start.");
		sendUnsentRecords();
    	GarbevanController garbevan = GarbevanController.getInstance();
        // When the controller is missing, there is no active session or the user is a guest, the
        // fetch is skipped and the listener is never called.
        if (garbevan != null && GarbevanCore.getInstance().hasActiveSession() && !garbevan.isGuest()) {
    		ItemManager.fetchItemOwnerships(new ItemManager.ItemOwnershipsListener() {
    			@Override
    			public void onSuccess(List<ItemOwnership> itemOwnerships) {
					// Keyed by item id string to match the getStringItemId lookups in
					// updateOwnerships. If an id appears twice, the later ownership wins.
					Map<String, ItemOwnership> map = new HashMap<String, ItemOwnership>();
					for (ItemOwnership itemOwnership : itemOwnerships) {
						map.put(itemOwnership.getItemId(), itemOwnership);
					}
					updateOwnerships(map);
    				listener.onSuccess();
    			}
    			@Override
    			public void onFailure(Throwable throwable) {
    				GarbevanError error = new GarbevanError(throwable);
        			listener.onFailure(error);
    			}
    		});
        }
	}

	public long currentQuantityForItemId(final String itemId) {
		// Reads the current user's id. The private overload returns the revised_quantity of the
		// item's newest row, or 0 when the item has no rows.
		return currentQuantityForItemId(itemId, GarbevanController.getInstance().getCurrentUser().getUserId());
	}
	
	/**
	 * The listener is registered and the row inserted under one lock. The same lock guards the
	 * snapshot in sendUnsentRecords, so a round sees both the change and its listener, or neither.
	 * The send is started outside the lock. The return value is the quantity before the change,
	 * not after.
	 */
	public long increaseOrDecreaseQuantityForItemId(int itemId, long delta, ChangeItemQuantityListener result) {
		long quantity = 0;
		synchronized(this) {
			mChangeItemQuantityListeners.add(new Pair<Integer, ChangeItemQuantityListener>(itemId, result));
			quantity = increaseOrDecreaseQuantityForItemId(String.valueOf(itemId), delta);
		}
		sendUnsentRecords();
		return quantity;
	}
	
	/**
	 * アイテム所有情報でDBを更新する.
	 * 
	 * 未送信レコードがあるアイテムは更新しない.
	 * 
	 * @param ownership
	 */
	public void updateOwnership(ItemOwnership ownership) {
    	int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
    	String itemId = ownership.getItemId();

    	// Integer.parseInt throws on a non-numeric item id. The id lists are queried again on
    	// every call.
    	if (getOwnItemIds(userId).contains(Integer.parseInt(itemId))) {
            if (getUnsentItemIds(userId).contains(Integer.parseInt(itemId)) == false) {
                // The bound must be stored before updateQuantity runs. Without an entry,
                // updateQuantity logs an error and uses Integer.MAX_VALUE as the bound.
                synchronizingRecordId.put(itemId, lastRecordIdForItemId(itemId, userId));
                updateQuantity(ownership.getQuantity(), itemId, userId);
            }
    	} else {
    		// The inserted row already has revised_at set, so it counts as sent and never enters a
    		// delta sum.
    		newItemWithId(itemId, ownership.getQuantity(), userId);
    	}
    	Item item = Item.itemWithId(Integer.parseInt(itemId));
    	if (item != null && item.isCoin()) {
    		updateCoinQuantityAtItemID(item);
    	}
	}
	
    /**
     * サーバー同期後に、DBを更新する.
     * 
     * サーバーの所有情報に含まれないItemIDは、ユーザーがアイテムを所有していないことを意味するので、rowを更新時にはquantityを0に設定.
     * 
     * @param itemOwnershipDictionary
     */
	public void updateOwnerships(Map<String, ItemOwnership> itemOwnershipDictionary) {
    	int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
		// Both lists are read once before the loop; rows written inside the loop do not change
		// them.
		List<Integer> ownItemIds = getOwnItemIds(userId);
		List<Integer> unsentItemIds = getUnsentItemIds(userId);
		
		// Iterates the master item list, not the dictionary, so ownerships for ids missing from
		// the master list are ignored.
		for (Item item : MasterManager.getInstance().getItems()) {
			String itemId = item.getStringItemId();
			ItemOwnership ownership = itemOwnershipDictionary.get(itemId);
			if (ownership != null) {
				/* update quantity with ownership.quantity */
				if (ownItemIds.contains(item.getItemId())) {
					boolean isUnsent = unsentItemIds.contains(item.getItemId());
					if (isUnsent == false) {
                        synchronizingRecordId.put(itemId, lastRecordIdForItemId(itemId, userId));
                        updateQuantity(ownership.getQuantity(), itemId, userId);
					}
				} else {
					newItemWithId(itemId, ownership.getQuantity(), userId);
				}
			} else {
				/* update quantity = 0 */
				boolean isUnsent = unsentItemIds.contains(item.getItemId());
				if (isUnsent == false) {
                    // Items absent from the server's list are set to 0 by the same bounded path as
                    // updates, and likewise only when no local change is pending.
                    synchronizingRecordId.put(itemId, lastRecordIdForItemId(itemId, userId));
                    updateQuantity(0, itemId, userId);
				}
			}
			if (item.isCoin()) {
	    		updateCoinQuantityAtItemID(item);
			}
		}
		// Sends whatever was left unsent because local changes were pending.
		sendUnsentRecords();
    }
	
	/**
	 * Called when a part of a round ends. It applies the server quantities. The last part releases
	 * the round flag and clears the snapshots, then starts a new round for changes made in the
	 * meantime.
	 */
	private void sentRecord(List<ItemOwnership> itemOwnerships) {
		
		// Coins are applied from the server list before the ledger rows are touched.
		updateCoinQuantity(itemOwnerships);
		
    	int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
    	
    	mRetryDelay = 1;
    	// Each quantity is written through the bounds snapshotted for this round in
    	// synchronizingRecordId.
    	for (ItemOwnership itemOwnership: itemOwnerships) {
    		updateQuantity(itemOwnership.getQuantity(), itemOwnership.getItemId(), userId);
    	}
    	// mRoundParts counts the batches started in this round. Example: a round with both gains
    	// and losses starts at 2; the first batch to end decrements to 1 and returns, and the
    	// second reaches 0. Only then is the flag released, the bounds dropped and a new round
    	// started for rows added in the meantime.
    	if (--mRoundParts > 0) {
    		return;
    	}
		
    	mSynchronizingWithServer = false;
		synchronizingRecordId = new HashMap<String,Integer>();
		sendUnsentRecords();
	}
	
	/**
	 * Distinct item ids with any row for the user. The list is read right after post returns, so
	 * this relies on post running the command before returning. On a SQLite error the list is
	 * returned partly filled or empty.
	 */
	private synchronized List<Integer> getOwnItemIds(final int userId) {
		final List<Integer> resultArray = new ArrayList<Integer>();
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = null;
				try {
					cursor = db.query(true, TABLENAME, new String[]{"item_id"}, "user_id = ?", new String[]{String.valueOf(userId)}, null, null, null, null);
					
					while (cursor.moveToNext()) {
						resultArray.add(cursor.getInt(0));
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && ! cursor.isClosed()) { 
						cursor.close(); 
					} 
				}		
			}
		});

		return resultArray;
	}

	/**
	 * Distinct item ids that have at least one row with revised_at NULL, meaning at least one
	 * pending local change.
	 */
	private synchronized List<Integer> getUnsentItemIds(final int userId) {
		final List<Integer> resultArray = new ArrayList<Integer>();
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				// Make SQL for get unsent logs
				Cursor cursor = null;
				try {
					cursor = db.query(true, TABLENAME, new String[]{"item_id"}, "user_id = ? and revised_at is NULL", new String[]{String.valueOf(userId)}, null, null, null, null);
					
					while (cursor.moveToNext()) {
						resultArray.add(cursor.getInt(0));
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && ! cursor.isClosed()) { 
						cursor.close(); 
					} 
				}		
			}
		});

		return resultArray;
	}
	
	/**
	 * Inserts a row that is both the delta and the total, with revised_at set. On an error,
	 * setTransactionSuccessful is skipped, so endTransaction rolls the insert back.
	 */
	private void newItemWithId(final String itemId, final long quantity, final int userId) {
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				db.beginTransaction();
				try {
					SQLiteStatement statement = db.compileStatement("insert into item_acquirements (created_at, user_id, item_id, quantity, revised_quantity, revised_at) values (current_timestamp, ?, ?, ?, ?, current_timestamp)");
					statement.bindLong(1, userId);
					statement.bindString(2, itemId);
					statement.bindLong(3, quantity);
					statement.bindLong(4, quantity);
					statement.execute();
					statement.close();
					db.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		});
	}
	
	/**
	 * Takes two steps. First, every unsent row up to the round's bound gets the server quantity
	 * and is marked revised. Second, the single row min(newest id, bound) is overwritten, even if
	 * it was already revised. currentQuantityForItemId reads the newest row, so this step is what
	 * changes the visible quantity. Example: in updateOwnerships, an item with no pending rows has
	 * its bound set to its newest id 12; the first UPDATE matches nothing and the second sets row
	 * 12 to the server value.
	 */
	private void updateQuantity(final long quantity, final String itemId, final int userId) {
		
		// With Integer.MAX_VALUE as the bound, every unsent row of the item is marked and the
		// second UPDATE targets the newest row.
		final int[] recordId = new int[]{Integer.MAX_VALUE};
		if (synchronizingRecordId.containsKey(itemId)) {
			recordId[0] = synchronizingRecordId.get(itemId);
		} else {
			PNLog.e("mSynchronozingRecordID does not contain " + itemId);
		}

		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				db.beginTransaction();
				try {
					SQLiteStatement statement = db.compileStatement(
												    "UPDATE item_acquirements " +
												    "SET revised_quantity = ?, revised_at = current_timestamp " +
												    "WHERE user_id = ? and item_id = ? and revised_at is NULL and id <= ?");
					
					statement.bindLong(1, quantity);
					statement.bindLong(2, userId);
					statement.bindString(3, itemId);
					statement.bindLong(4, recordId[0]);
					statement.execute();
					statement.close();
				
					db.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		});
	
		final int[] lastRecordId = new int[]{lastRecordIdForItemId(itemId, userId)};
		// Clamps to the bound so that a row inserted during the round keeps its local total.
		// Example: with bound 6 and newest row 8, row 6 is set and row 8 stays unsent.
		if (lastRecordId[0] > recordId[0]) {
			lastRecordId[0] = recordId[0];
		}

		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				db.beginTransaction();
				try {
					SQLiteStatement statement = db.compileStatement(
												    "UPDATE item_acquirements " +
												    "SET revised_quantity = ?, revised_at = current_timestamp " +
												    "WHERE user_id = ? and item_id = ? and id = ?");

					statement.bindLong(1, quantity);  
					statement.bindLong(2, userId);
					statement.bindString(3, itemId);
					statement.bindLong(4, lastRecordId[0]);
					statement.execute();
					statement.close();

					db.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		});
	}
	
	/**
	 * Returns the revised_quantity of the row with the highest id. "LIMIT 1" rides in the orderBy
	 * argument. Gives 0 when the item has no rows or on a SQLite error.
	 */
	private synchronized long currentQuantityForItemId(final String itemId, final int userId) {
		final long[] result = new long[]{0};
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = null;
				try {
					cursor = db.query(TABLENAME, new String[]{"revised_quantity"}, "user_id = ? and item_id = ?", new String[]{String.valueOf(userId), itemId}, null, null, "id desc LIMIT 1");
					if (cursor.moveToNext()) {
						result[0] = cursor.getLong(0);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && ! cursor.isClosed()) { 
						cursor.close(); 
					} 
				}		
			}
		});

		return result[0];
	}
	
	/**
	 * Clamps the new total to the range 0 to the item's max, where a max of -1 means no cap. The
	 * stored delta is adjusted to match. Example: current 8, delta +5, max 10 gives a total of 10
	 * and a stored delta of 2. Current 3, delta -5 gives a total of 0 and a stored delta of -3.
	 */
	private long increaseOrDecreaseQuantityForItemId(final String itemId, long delta) {
		
    	final int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
		
    	long currentQuantity = currentQuantityForItemId(itemId, userId);
		long afterQunaity = currentQuantity + delta;
		
		long maxQuantity = MasterManager.getInstance().findItemById(itemId).getMaxQuantity();
		
		long quantity;
		if ((maxQuantity != -1) && (afterQunaity > maxQuantity)) {
			quantity = maxQuantity;
			delta = quantity - currentQuantity;
		} else if (afterQunaity < 0) {
			quantity = 0;
			delta = -currentQuantity;
		} else {
			quantity = afterQunaity;
		}
		final long f_delta = delta;
		final long f_quantity = quantity;

		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				db.beginTransaction();
				try {
					// revised_at is left NULL, which makes this row unsent until a round marks it.
					SQLiteStatement statement = db.compileStatement("insert into item_acquirements (created_at, user_id, item_id, quantity, revised_quantity) values (current_timestamp, ?, ?, ?, ?)");
					statement.bindLong(1, userId);
					statement.bindString(2, itemId);
					statement.bindLong(3, f_delta);
					statement.bindLong(4, f_quantity);
					statement.execute();
					statement.close();
					db.setTransactionSuccessful();
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					db.endTransaction();
				}
			}
		});
		
		// Returns the quantity read before this change.
		return currentQuantity;
	}
	
	/**
	 * Returns the highest row id for the item, or 0 when it has none.
	 */
	private synchronized int lastRecordIdForItemId(final String itemId, final int userId) {
		final int[] result = new int[]{0};
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = null;
				try {
					cursor = db.query(TABLENAME, new String[]{"id"}, "user_id = ? and item_id = ?", new String[]{String.valueOf(userId), itemId}, null, null, "id desc LIMIT 1");
					if (cursor.moveToNext()) {
						result[0] = cursor.getInt(0);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && ! cursor.isClosed()) { 
						cursor.close(); 
					} 
				}		
			}
		});

		return result[0];
	}

	/**
	 * Returns the highest unsent row id, or -1 when nothing is pending; sendUnsentRecords uses -1
	 * to skip the item.
	 */
	private synchronized int getUnsentLastRecordIdAtItemId(final String itemId, final int userId) {
		final int[] result = new int[]{-1};
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				// Make SQL for get unsent logs
				Cursor cursor = null;
				try {
					cursor = db.query(TABLENAME, new String[]{"id"}, "user_id = ? and item_id = ? and revised_at is NULL", new String[]{String.valueOf(userId), itemId}, null, null, "id desc LIMIT 1");
					if (cursor.moveToNext()) {
						result[0] = cursor.getInt(0);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && ! cursor.isClosed()) { 
						cursor.close(); 
					} 
				}		
			}
		});

		return result[0];
	}
	
	private void sendUnsentRecords() {
        if (GarbevanController.getInstance() == null) {
            PNLog.w("GarbevanController hasn't started.");
            return;
        }
        if (GarbevanCore.getInstance().hasActiveSession() == false) {
            PNLog.w("Active session is not found.");
            return;
        }
        // Only one round runs at a time. The flag stays set until the last part of the round ends
        // or, after a failure, until the retry fires.
        if (mSynchronizingWithServer) {
        	PNLog.w("is synchronizing");
        	return;
        }
        
        mSynchronizingWithServer = true;
        // Three maps keyed by int item id: net zero, net gain (sent as an acquire) and net loss
        // (sent as a consume, with the amount stored as a positive number).
        HashMap<Integer, Long> notUpdateQuantityList = new HashMap<Integer, Long>();
        HashMap<Integer, Long> updateQuantityList = new HashMap<Integer, Long>();
        HashMap<Integer, Long> pushQuantityList = new HashMap<Integer, Long>();
        
        ArrayList<Pair<Integer,ChangeItemQuantityListener>> listeners;
        synchronized(this) {
        	int userId = GarbevanController.getInstance().getCurrentUser().getUserId();
            for (Item item : MasterManager.getInstance().getItems()) {
        		String itemId = item.getStringItemId();
        		// The id of the newest unsent row becomes this round's bound for the item.
        		int recordId = getUnsentLastRecordIdAtItemId(itemId, userId);
        		if (recordId != -1) {
                    synchronizingRecordId.put(itemId, recordId);
                    // Example: unsent deltas +3 and -5 sum to -2, so the item goes into
                    // pushQuantityList with 2.
                    long sumQuantity = sumOfDeltaForItemId(itemId, userId);

                    if (sumQuantity > 0) {
    	            	updateQuantityList.put(Integer.valueOf(itemId), sumQuantity);
                    } else if (sumQuantity < 0) {
                    	pushQuantityList.put(Integer.valueOf(itemId), -sumQuantity);
                    } else {
                    	notUpdateQuantityList.put(Integer.valueOf(itemId), Long.valueOf(0));
                    }
        		}
            }

            // The listeners are copied and cleared under the lock, so requests made during the
            // round wait for the next round.
            listeners = new ArrayList<Pair<Integer,ChangeItemQuantityListener>>(mChangeItemQuantityListeners);
            mChangeItemQuantityListeners.clear();
        }
        // The count is set before dispatch because notUpdateQuantity ends its part synchronously
        // through sentRecord. Setting the count after the calls would lose that decrement.
        mRoundParts = (notUpdateQuantityList.size() > 0 ? 1 : 0) + (updateQuantityList.size() > 0 ? 1 : 0) + (pushQuantityList.size() > 0 ? 1 : 0);
        if (notUpdateQuantityList.size() > 0)
	        notUpdateQuantity(notUpdateQuantityList, listeners);
        if (updateQuantityList.size() > 0)
        	updateQuantity(updateQuantityList, listeners);
        if (pushQuantityList.size() > 0)
        	pushQuantity(pushQuantityList, listeners);
        // There was nothing to send, so the flag is released here. Otherwise the last part's end or
        // the retry releases it.
        if (updateQuantityList.size() == 0 && pushQuantityList.size() == 0 && notUpdateQuantityList.size() == 0)
        	mSynchronizingWithServer = false;
        
	}
	
	/**
	 * 同期不要のアイテム(増減なし)を処理する.
	 * 該当するリクエストのリスナにはonMergedで応答し、現在の数量で送信済みとする.
	 * 
	 * @param keys
	 * @param listeners
	 */
	private void notUpdateQuantity(HashMap<Integer, Long> keys, ArrayList<Pair<Integer,ChangeItemQuantityListener>> listeners) {
		
		// Matched listeners are taken out of the round's list. The three maps hold disjoint item
		// ids, so each listener belongs to at most one batch.
		Iterator<Pair<Integer,ChangeItemQuantityListener>> it = listeners.iterator();
		while (it.hasNext()) {
			Pair<Integer,ChangeItemQuantityListener> pair = it.next();
			if (keys.containsKey(pair.first)) {
				pair.second.onMerged();
				it.remove();
			}
		}
		
		List<ItemOwnership> records = new ArrayList<ItemOwnership>();
		for (int itemId: keys.keySet()) {
			// Reports the local quantity back as if the server had confirmed it. sentRecord then
			// marks the rows revised without any server call.
			records.add(new ItemOwnership(String.valueOf(itemId), (int) currentQuantityForItemId(String.valueOf(itemId))));
		}
		sentRecord(records);
	}

	/**
	 * 複数のアイテム消費処理をまとめて実行
	 * 
	 * @param pushQuantityList
	 */
	private void pushQuantity(HashMap<Integer, Long> pushQuantityList, ArrayList<Pair<Integer,ChangeItemQuantityListener>> listeners) {
		// Picks the listeners for the consumed items; the remaining ones stay for other batches.
		final List<Pair<Integer,ChangeItemQuantityListener>> consumeListeners = new ArrayList<Pair<Integer,ChangeItemQuantityListener>>();
		Iterator<Pair<Integer,ChangeItemQuantityListener>> it = listeners.iterator();
		while (it.hasNext()) {
			Pair<Integer,ChangeItemQuantityListener> pair = it.next();
			if (pushQuantityList.containsKey(pair.first)) {
				it.remove();
				consumeListeners.add(pair);
			}
		}
		List<Integer> consumeItemIds = new ArrayList<Integer>(pushQuantityList.size());
		List<Long> consumeQuantities = new ArrayList<Long>(pushQuantityList.size());
		// Ids and amounts go to the server as two parallel lists, kept in the same map iteration
		// order.
		for (Map.Entry<Integer, Long> item : pushQuantityList.entrySet()) {
			consumeItemIds.add(item.getKey());
			consumeQuantities.add(item.getValue());
		}
		ItemManager.consumeItems(consumeItemIds, consumeQuantities, new ItemManager.ItemOwnershipsListener() {
			@Override
			public void onSuccess(List<ItemOwnership> itemOwnerships) {
    			// set listener's return value.
	    		for (int i = 0; i < consumeListeners.size(); i++) {
	    			if (i+1 == consumeListeners.size()) {
	    				consumeListeners.get(i).second.onSuccess(itemOwnerships);
	    			} else {
	    				consumeListeners.get(i).second.onMerged();
	    			}
	    		}
	    		sentRecord(itemOwnerships);
    		}
    		@Override
    		public void onFailure(Throwable throwable) {
    			PNLog.w("Failed to synchronize with server: " + throwable);
    			GarbevanError error = new GarbevanError(throwable);
    			for (Pair<Integer,ChangeItemQuantityListener> listener: consumeListeners) {
    				listener.second.onFailure(error);
    			}
    			// After every listener gets onFailure, they are queued again, so a later round
    			// answers them once more. The rows stay unsent because sentRecord is skipped, and
    			// the retry resends their deltas. The next round's count resets the part counter.
    			mChangeItemQuantityListeners.addAll(consumeListeners);
    			sentFailed();
    		}
		});
	}

	/**
	 * 複数のアイテム加算処理をまとめて実行
	 * 
	 * @param updateQuantityList
	 */
	private void updateQuantity(HashMap<Integer, Long> updateQuantityList, ArrayList<Pair<Integer,ChangeItemQuantityListener>> listeners) {
		// Mirrors pushQuantity for net gains, sending through acquireItems and answering listeners
		// the same way.
		final List<Pair<Integer,ChangeItemQuantityListener>> acquireListeners = new ArrayList<Pair<Integer,ChangeItemQuantityListener>>();
		Iterator<Pair<Integer,ChangeItemQuantityListener>> it = listeners.iterator();
		while (it.hasNext()) {
			Pair<Integer,ChangeItemQuantityListener> pair = it.next();
			if (updateQuantityList.containsKey(pair.first)) {
				it.remove();
				acquireListeners.add(pair);
			}
		}
		List<Integer> purchaseItemIds = new ArrayList<Integer>(updateQuantityList.size());
		List<Long> purchaseQuantities = new ArrayList<Long>(updateQuantityList.size());
		for (Map.Entry<Integer, Long> item : updateQuantityList.entrySet()) {
			purchaseItemIds.add(item.getKey());
			purchaseQuantities.add(item.getValue());
		}
		ItemManager.acquireItems(purchaseItemIds, purchaseQuantities, new ItemManager.ItemOwnershipsListener() {
			@Override
			public void onSuccess(List<ItemOwnership> itemOwnerships) {
    			// set listener's return value.
	    		for (int i = 0; i < acquireListeners.size(); i++) {
	    			if (i+1 == acquireListeners.size()) {
	    				acquireListeners.get(i).second.onSuccess(itemOwnerships);
	    			} else {
	    				acquireListeners.get(i).second.onMerged();
	    			}
	    		}
	    		sentRecord(itemOwnerships);
    		}
    		@Override
    		public void onFailure(Throwable throwable) {
    			PNLog.w("Failed to synchronize with server: " + throwable);
    			GarbevanError error = new GarbevanError(throwable);
    			for (Pair<Integer,ChangeItemQuantityListener> listener: acquireListeners) {
    				listener.second.onFailure(error);
    			}
    			mChangeItemQuantityListeners.addAll(acquireListeners);
    			sentFailed();
    		}
		});
	}
	
	/**
	 * Sets the user's coin total to the server quantity of each coin item; if the list holds
	 * several coin items, the last one wins.
	 */
	private void updateCoinQuantity(List<ItemOwnership> itemOwnerships) {
		GarbevanController pnController = GarbevanController.getInstance();
		for (ItemOwnership itemOwnership: itemOwnerships) {
			Item item = MasterManager.getInstance().findItemById(itemOwnership.getItemId());
			if (item.isCoin()) {
				pnController.getCurrentUser().setCoins(itemOwnership.getQuantity());
			}
		}
	}

	private void updateCoinQuantityAtItemID(Item item) {
		
		
	}

	/**
	 * Sends a report, grows the delay and schedules a retry on the main looper. The round flag
	 * stays set until the retry clears it. Example: the first failure waits 1 second and the next
	 * waits 2.
	 */
	private void sentFailed() {
		IntrospectionManager.sendReport("item_sync_failed");
		if (mRetryDelay == 0) {
			mRetryDelay = 1;
		} else {
			mRetryDelay <<= 1;
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
   			@Override
   			public void run() {
   				mSynchronizingWithServer = false;
   		        sendUnsentRecords();
   			}
   		}, mRetryDelay*1000);
	}
	
	/**
	 * Sums the delta column over the item's unsent rows. Gives 0 when there are none or on a
	 * SQLite error.
	 */
	private synchronized long sumOfDeltaForItemId(final String itemId, final int userId) {
		final long[] result = new long[]{0};
		LocalDB.getInstance().post(new LocalDB.Command() {
			@Override
			public void execute(SQLiteDatabase db) {
				Cursor cursor = null;
				try {
					cursor = db.query(TABLENAME, new String[]{"quantity"}, "user_id = ? and item_id = ? and revised_at is NULL", new String[]{String.valueOf(userId), itemId}, null, null, null);
					while (cursor.moveToNext()) {
						result[0] += cursor.getLong(0);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
				} finally {
					if (cursor != null && ! cursor.isClosed()) { 
						cursor.close(); 
					} 
				}		
			}
		});
		return result[0];
	}

	
	
	/**
	 * onSuccess brings the ownerships the server returned for the batch. onMerged means another
	 * request in the same batch received them, or there was no net change to send. onFailure means
	 * the batch failed and a retry round will answer again.
	 */
	public interface ChangeItemQuantityListener {
		void onSuccess(List<ItemOwnership> itemOwnerships);
		void onMerged();
		void onFailure(GarbevanError error);
	}
	
	/**
	 * startSynchronizationWithServer calls onSuccess after the server ownerships are applied and
	 * onFailure with the wrapped error from the fetch.
	 */
	public interface syncServerListener {
		void onSuccess();
		void onException(Exception e);
		void onFailure(GarbevanError error);
	}
}
