/*
 * Base of the manager tests: it registers itself as both listeners, logs each callback as a short
 * string in events, and before each test separates the start-up callbacks from the test's own and
 * empties the shelf. store() reaches the StoreStandIn that the test application holds.
 */
package com.zenvalin.magazine.managers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.zenvalin.magazine.models.Issue;
import com.zenvalin.magazine.stubs.StoreStandIn;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Each test gets the app that Robolectric started from the manifest, with the store stand-in
 * bound, an empty shelf, and a listener that records every callback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase implements IssueManager.IssueManagerListener, InAppPurchaseManager.InAppPurchaseListener {
	protected final List<String> events = new ArrayList<>();
	protected List<String> startEvents;
	protected final IssueManager issueManager = IssueManager.getInstance();
	protected final InAppPurchaseManager inAppPurchaseManager = InAppPurchaseManager.getInstance();

	@Before
	public void startApp() {
		issueManager.setListener(this);
		inAppPurchaseManager.setInAppPurchaseListener(this);
		// Idling delivers what start-up queued on the main looper; copying then clearing keeps
		// those callbacks (one test expects just "restored") out of each test's events.
		shadowOf(Looper.getMainLooper()).idle();
		startEvents = new ArrayList<>(events);
		events.clear();
		issueManager.deleteIssues();
	}

	protected static StoreStandIn store() {
		// The cast holds because Robolectric starts TestApplicationManager for these tests.
		return ((TestApplicationManager) RuntimeEnvironment.getApplication()).store;
	}

	private static String names(List<Issue> issues) {
		// A TreeSet sorts and drops duplicate names, so callbacks compare as, for example,
		// "Feb,Jan" whatever the list order.
		TreeSet<String> names = new TreeSet<>();
		for (Issue issue : issues) {
			names.add(issue.getName());
		}
		return String.join(",", names);
	}

	public void onIssuesListLoaded() {
		events.add("listLoaded");
	}

	public void onIssuesPurchasedListLoaded(List<Issue> issues) {
		events.add("purchasedList " + names(issues));
	}

	public void onIssuesPriceLoaded(List<Issue> issues) {
		events.add("priceLoaded " + names(issues));
	}

	public void onProductPurchased(String productId, TransactionDetails details) {
		events.add("purchased " + productId);
	}

	public void onPurchaseHistoryRestored() {
		events.add("restored");
	}

	public void onBillingError(String productId, int errorCode, Throwable error) {
		events.add("error " + productId + " " + errorCode);
	}
}
