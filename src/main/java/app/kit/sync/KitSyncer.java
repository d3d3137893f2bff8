/*
 * Runs the two-way sync of a medicine kit against a remote sync root, using SyncClient and a
 * StateStore of Syncable nodes. startKitSync creates and saves a new kit for a root and applies
 * each field that importField emits. It then either finishes or hands over to syncAndPush.
 * syncAndPush collects local changes from a MedicinesRoot registered at "/kit", sends them with
 * sync and applies the criteria and large fields that come back. It repeats itself while
 * StateStore.saveAll asks for another round. openKit rebuilds the same tree only to check whether
 * stored conflict keys still match a node.
 */
package app.kit.sync;

import android.content.Context;
import android.view.View;

import app.core.MedicineApp;
import app.analytics.AppUtils;
import app.analytics.BiReporter;
import app.analytics.DialogUtils;
import app.medication.Medication;
import app.medication.MedicationBuilder;

import c.e.a.sync.SyncClient;

import sync.model.Criterion;
import sync.model.SyncNode;
import sync.model.SyncQuery;

import drabefen.core.log.OperationLog;
import drabefen.core.util.Callback;
import drabefen.core.util.Triplet;

import rx.Observable;
import rx.functions.Func1;
import rx.functions.Func2;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONException;

public class KitSyncer {

	/**
	 * Registers the root in the store before listing entries, so store lookups made later in the
	 * round can reach it. The callback goes to MedicinesRoot: the sync paths use it to register
	 * nodes in the same store, and openKit passes null.
	 */
	public static Collection<Criterion> collectLocalChanges(Medication kit, StateStore store,
															  Callback<SyncNode> nodeDiscoveredCallback,
															  OperationLog log) {
		MedicinesRoot root = new MedicinesRoot("/kit", kit, store,
			MedicineApp.getIntakeTable().medicines, MedicineApp.getIntakeTable().shoppingList, nodeDiscoveredCallback, log);
		store.register("/kit", root);

		return root.listEntries(store);
	}

	/**
	 * Joins with one slash and no normalising: joinPath("/kit", "m1") gives "/kit/m1", while
	 * joinPath("/kit/", "m1") gives "/kit//m1".
	 */
	public static String joinPath(String parent, String child) {
		return parent + "/" + child;
	}

	/**
	 * Import-time variant that goes through MedicinesRoot.applyRemoteChange rather than a store
	 * lookup. An unknown key is logged and its temp field dropped under the kit's form, which
	 * startKitSync set to the sync root. Any other failure marks the log failed without stopping
	 * the import.
	 */
	private static void applyChange(Medication kit, Criterion criterion, StateStore store,
									SyncClient syncClient, OperationLog log,
									Callback<SyncNode> nodeDiscoveredCallback) {
		try {
			MedicinesRoot.applyRemoteChange(kit, "/kit", store, criterion, log, nodeDiscoveredCallback);
		} catch (FieldNotFoundException fne) {
			log.addEntry(new OperationLog.LogEntry("WARN", "unknown key: " + criterion.key));
			try {
				syncClient.removeTempField(kit.getForm(), criterion.key);
			} catch (JSONException e) {
				log.addEntry(new OperationLog.LogEntry("ERROR", "error on delete cache for " + criterion.key + ":" + e));
			}
		} catch (Exception e) {
			BiReporter.sendErrorWithThrowable("sync", "import_changes", e);
			log.markFailed();
		}
	}

	/**
	 * hasConflicts tells whether conflict keys remain for the kit after saving.
	 */
	public static class SyncResult {
		public final Medication kit;
		public final boolean hasConflicts;

		public SyncResult(Medication kit, boolean hasConflicts) {
			this.kit = kit;
			this.hasConflicts = hasConflicts;
		}
	}

	/**
	 * A new kit named "Default" gets the sync root and is saved before the import starts. Later
	 * lookups use getBySyncRoot(syncRoot).
	 */
	public static Observable<SyncResult> startKitSync(final String syncRoot, final String userId,
	                                           final OperationLog log,
	                                           final Callback<Triplet> callback,
	                                           final Context context) {

		final long nanoTime = System.nanoTime();
		// The kit is saved with its sync root before any field arrives, so getBySyncRoot can find
		// it once the import ends.
		Medication kit = MedicineApp.getKitRepository().createKit("Default");
		MedicationBuilder builder = new MedicationBuilder(kit);
		builder.setForm(syncRoot);

		kit = builder.build();
		MedicineApp.getKitRepository().updateKit(kit);
		final Medication finalKit = kit;
		final SyncClient syncClient = MedicineApp.getSyncManager(userId);

		//need to have a container
		final Integer fieldCount[] = new Integer[]{0};

		final StateStore store = new StateStore(syncClient, syncRoot, log);

		final Callback<SyncNode> nodeDiscoveredCallback = new Callback<SyncNode>() {
			@Override
			public void onResult(SyncNode result) {
				store.register(result.getKey(), (Syncable) result);
			}
		};

		// Registers the root directly instead of through collectLocalChanges, so no local entries
		// are listed before the import. This constructor call takes an extra true argument.
		store.register("/kit", new MedicinesRoot("/kit", finalKit, store,
											MedicineApp.getIntakeTable().medicines,
											MedicineApp.getIntakeTable().shoppingList,
											true, nodeDiscoveredCallback, log));

		// doOnError sits before reduce, so it only sees failures from importField. An error
		// returned later from commitTempFields in the flatMap leaves the saved kit in place.
		return syncClient.importField(syncRoot, log, callback)
				// A root that cannot be fetched (unknown, forbidden, unpaid) leaves no empty kit behind.
				.doOnError(e -> MedicineApp.getKitRepository().deleteKit(finalKit))
				.reduce(null, new Func2<Void, Criterion, Void>() {
					@Override
					public Void call(Void aVoid, Criterion criterion) {
						fieldCount[0]++;

						// Progress wraps at 100: the 250th field reports 50 of 100 and the 300th
						// reports 0 of 100.
						callback.onResult(new Triplet(null, fieldCount[0] % 100, 100));
						// Fields are applied one at a time in arrival order. Because reduce has a
						// seed, it emits a single null when importField completes, even with no
						// fields, so the flatMap below runs once.
						applyChange(finalKit, criterion, store, syncClient, log, nodeDiscoveredCallback);

						return null;
					}
				})
				.flatMap(new Func1<Void, Observable<SyncResult>>() {
					@Override
					public Observable<SyncResult> call(Void x) {
						HashMap<String, Object> dict = new HashMap<>();
						dict.put("fields_count", fieldCount[0]);
						BiReporter.sendTimingWithData("import_kit", "unknown", nanoTime, dict);

						// Temp fields are committed whether or not saveAll asks for a resync.
						boolean resync = store.saveAll();
						try {
							syncClient.commitTempFields(finalKit.getForm());
						} catch (JSONException e) {
							return Observable.error(e);
						}
						if (!resync) {
							boolean hasConflicts = MedicineApp.getSyncManager(userId).getConflictKeys(syncRoot).size() > 0;
							// The result holds the repository's copy read back by sync root, not
							// the object built before the import.
							Medication newKit = MedicineApp.getKitRepository().getBySyncRoot(syncRoot);
							return Observable.just(new SyncResult(newKit, hasConflicts));
						}

						return syncAndPush(MedicineApp.getKitRepository().getBySyncRoot(syncRoot), userId, log, callback, context);
					}
				});
	}

	public static Observable<SyncResult> syncAndPush(final Medication kit, final String userId,
	                                                   final OperationLog log,
	                                                   final Callback<Triplet> callback,
	                                                   final Context context) {

		final long startTime = System.nanoTime();

		// Slots: 0 is the count of collected entries, 1 is criteria, 2 is conflicts and 3 is
		// large fields. They are reported under the keys set below.
		final Integer fieldStats[] = new Integer[4];

		// An Integer[] starts out filled with null, so every slot is set to 0 before any is
		// written or reported.
		for (int i = 0; i < 4; i++) {
			fieldStats[i] = 0;
		}

		try {
			final SyncClient syncClient = MedicineApp.getSyncManager(userId);
			final StateStore store = new StateStore(syncClient, kit.getForm(), log);

			final Collection<Criterion> localChanges =
				collectLocalChanges(kit, store, new Callback<SyncNode>() {
					@Override
					public void onResult(SyncNode result) {
						store.register(result.getKey(), (Syncable) result);
					}
				}, log);

			fieldStats[0] = localChanges.size();

			return syncClient.sync(kit.getForm(), localChanges, log, callback)
					.map(new Func1() {

						public SyncQuery handleQuery(SyncQuery query) {
							fieldStats[1]= query.criteria.size();
							fieldStats[2]= query.conflicts.size();
							fieldStats[3]= query.largeFields.size();
							// Each criterion is applied with progress i of n: with 3 criteria the
							// callback gets 1/3, 2/3 and 3/3 before the query moves on to
							// PushStep.
							if (query.criteria.size() > 0) {
								int i = 0;
								for (Criterion importableField: query.criteria) {
									callback.onResult(new Triplet(null, ++i, query.criteria.size()));

									applyRemoteChange(importableField, store, kit.getForm(), syncClient, log);
								}
							}

							return query;
						}

						@Override
						public Object call(final Object value) {
							return handleQuery((SyncQuery) value);
						}
					})
					.flatMap(new PushStep(userId, kit, log, callback, store, syncClient))
					.flatMap(new Func1<SyncQuery, Observable<SyncResult>>() {
						// Runs after the large fields are applied. Without a resync the slot
						// counts are reported under no_resync. Otherwise only the timing is sent
						// and syncAndPush recurses with a fresh store until saveAll returns false.
						@Override
						public Observable<SyncResult> call(SyncQuery query) {
							AppUtils.saveLastSyncTime(context);
							boolean resync = store.saveAll();
							try {
								syncClient.commitTempFields(kit.getForm());
							} catch (JSONException e) {
								return Observable.error(e);
							}
							if (!resync) {
								boolean hasConflicts = MedicineApp.getSyncManager(userId).getConflictKeys(kit.getForm()).size() > 0;
								HashMap<String, Object> dict = new HashMap<>();
								dict.put("in_pushed_fields", fieldStats[0]);
								dict.put("out_outdated_fields", fieldStats[1]);
								dict.put("out_conflicted_fields", fieldStats[2]);
								dict.put("out_large_fields", fieldStats[3]);
								BiReporter.sendTimingWithData("syncer_sync", "no_resync", startTime, dict);
								return Observable.just(new SyncResult(kit, hasConflicts));
							}

							BiReporter.sendTiming("syncer_sync", startTime);
							return syncAndPush(kit, userId, log, callback, context);
						}
					});
		} catch (Exception e) {
			// Only catches what is thrown while the chain is being built, such as in
			// getSyncManager or collectLocalChanges. Errors raised inside the operators travel
			// through the Observable instead.
			return Observable.error(e);
		}
		
	}

	/**
	 * Finds the Syncable owning the key with findByPrefix and sets the value on it, for criteria
	 * from sync and for large fields. A key with no owner fails the log without touching the temp
	 * cache. An owner that rejects the key gets a warning and the temp field is removed.
	 */
	static void applyRemoteChange(Criterion criterion, StateStore store, String syncRoot, SyncClient syncClient,
								  OperationLog log) {
		Syncable syncable = store.findByPrefix(criterion.key);
		if (syncable == null) {
			BiReporter.sendError("syncer", "update_from_remote",
				"syncable object was not found for key: " + criterion.key);
			log.markFailed();
			return;
		}
		try {
			syncable.setValue(criterion.key, criterion.value);
		} catch (FieldNotFoundException fne) {
			log.addEntry(new OperationLog.LogEntry("WARN", "unknown key: " + criterion.key));
			try {
				syncClient.removeTempField(syncRoot, criterion.key);
			} catch (JSONException e) {
				log.addEntry(new OperationLog.LogEntry("ERROR", "error on delete cache for " + criterion.key + ":" + e));
			}
		} catch (Exception e) {
			BiReporter.sendErrorWithThrowable("syncer", "update_from_remote", e);
			log.markFailed();
		}
	}

	/**
	 * The tree is rebuilt into a store that is thrown away afterwards, only so that findByPath can
	 * resolve conflict keys. The listed changes are discarded.
	 */
	public static void openKit(Medication kit, final View view, Context context, OperationLog log) {
		SyncClient syncClient = MedicineApp.getSyncManager(DialogUtils.getSyncUserAccount(context));
		StateStore store = new StateStore(syncClient, kit.getForm(), log);

		collectLocalChanges(kit, store, null, log);
		Collection<String> conflictKeys = syncClient.getConflictKeys(kit.getForm());
		// Starts true, so an empty conflict list counts as outdated and gets cleared. The first
		// key that still resolves to a node flips it and ends the loop, so one live key is enough
		// to alert the user.
		boolean hasOutdatedKeys = true;
		for (String key : conflictKeys) {
			Syncable syncable = store.findByPath(key);
			if (syncable != null) {
				hasOutdatedKeys = false;
				break;
			}
		}

		if (hasOutdatedKeys) {
			syncClient.clearConflicts(kit.getForm());
		} else {
			if (view != null) {
				DialogUtils.showConflictSnackbar(view, context, kit.getName());
			} else {
				DialogUtils.showConflictNotification(context, kit.getName());
			}
		}
	}
}
