/*
 * Shows the user's promotions as a paged inbox, ten items at a time, with pull-to-refresh and
 * scroll paging that work as in HomeFragment: page, reachedEnd and promotionsTask are shared under
 * the fragment's monitor. A long press opens a contextual action mode, implemented by this class,
 * in which taps toggle selection and the title shows the count. Delete runs a DeleteTask that
 * removes the selected promotions one request at a time. DeleteCallback then drops the deleted
 * ones from the list and reports whether all of them or only some were removed. A token expiry
 * during loading or deleting flags the account for re-authentication and asks MainActivity to
 * restart the session.
 */
package gr.valmevex.ui.checkin;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import gr.valmevex.AccountManager;
import gr.valmevex.Callback;
import gr.valmevex.LockedTask;
import gr.valmevex.R;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.Promotion;
import gr.valmevex.network.task.DeletePromotionTask;
import gr.valmevex.network.task.GetPromotionsTask;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.adapters.InboxAdapter;
import gr.valmevex.ui.dialogs.LoadingDialog;
import gr.valmevex.utils.Navigator;

import java.util.ArrayList;
import java.util.List;

public class InboxFragment extends BaseFragment implements ActionMode.Callback {

  private static final String TAG = InboxFragment.class.getSimpleName();

  /**
   * The 1-based number of the last requested page. It is advanced before a next-page request and
   * stepped back if that request fails.
   */
  private int page;
  /**
   * Set by an empty page and cleared only by refreshInbox.
   */
  private boolean reachedEnd;

  private SuperRecyclerView recyclerView;
  private InboxAdapter adapter;
  private ItemClickListener itemClickListener;
  private ItemLongClickListener longClickListener;
  /**
   * The request in flight, or the last finished one until stopLoadingMore clears it.
   */
  private GetPromotionsTask promotionsTask;

  /**
   * Created on demand and discarded on hide, so each show after a hide builds a new dialog.
   */
  private LoadingDialog loadingDialog;

  /**
   * Non-null only while selection mode is open. It is cleared by onDestroyActionMode and by
   * removeMessages.
   */
  private ActionMode actionMode;

  private MainActivity getMainActivity() {
    return (MainActivity) getActivity();
  }

  private void removeMessages(final List<Promotion> promotions) {
    // Rows are removed only while the selection mode is still open. The mode is finished before
    // the adapter changes.
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        if (actionMode != null) {
          actionMode.finish();
          actionMode = null;
          adapter.removePromotions(promotions);
        }
      }
    });
  }
  private void setMessages(final List<Promotion> promotions) {
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        adapter.setPromotions(promotions);
      }
    });
  }

  private void appendMessages(final List<Promotion> promotions) {
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        adapter.addPromotions(promotions);
      }
    });
  }

  private void startSelection(final int position) {
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        // A long press during an open selection is ignored. Otherwise the mode opens, the title is
        // set for one item, and the pressed row becomes the first selected.
        if (actionMode == null) {
          actionMode = getActivity().startActionMode(InboxFragment.this);
          updateSelectionTitle(1);
          adapter.toggleSelection(position);
        }
      }
    });
  }

  private void updateSelectionTitle(final int selectedItemCount) {
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        // The count is both the plural quantity and the format argument, so 3 selected picks the
        // plural form showing 3.
        actionMode.setTitle(getResources().getQuantityString(
            R.plurals.inbox_menu_selected, selectedItemCount, selectedItemCount));
      }
    });
  }

  private void refreshInbox() {
    synchronized (this) {
      // The spinner is turned on before the request, which keeps loadNextPage from paging until
      // the first page arrives.
      recyclerView.getSwipeToRefresh().setRefreshing(true);
      if(promotionsTask != null) {
        // Interrupting the older request and closing its footer keeps a paged load from appending
        // after the list is replaced.
        recyclerView.setLoadingMore(false);
        promotionsTask.interruptIfPending();
      }
      promotionsTask = new GetPromotionsTask(
          AccountManager.getInstance().getAccessToken(), 1, 10);
      page = 1;
      reachedEnd = false;
      promotionsTask.executeAsyncWithListener(new InboxLoadCallback(true));
    }
  }

  /**
   * Requests page+1 unless an empty page already marked the end or a refresh is still loading the
   * first page, which the next page must follow.
   */
  private void loadNextPage() {
    synchronized (this) {
      if(reachedEnd || recyclerView.getSwipeToRefresh().isRefreshing()) {
        recyclerView.hideMoreProgress();
      } else {
        if(promotionsTask != null) {
          promotionsTask.interruptIfPending();
        }
        // The page advances before the request; a failed page steps it back, to be asked again.
        ++page;
        promotionsTask = new GetPromotionsTask(
            AccountManager.getInstance().getAccessToken(), page, 10);

        promotionsTask.executeAsyncWithListener(new InboxLoadCallback(false));
      }
    }
  }

  private void stopRefreshing() {
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        recyclerView.getSwipeToRefresh().setRefreshing(false);
      }
    });
  }

  private void stopLoadingMore() {
    // Captured before posting, so a newer request started in the meantime is not cleared.
    final GetPromotionsTask finished = promotionsTask;
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        synchronized (InboxFragment.this) {
          recyclerView.hideMoreProgress();
          // A load started since then keeps its task, so that it can still be cancelled.
          if (promotionsTask == finished) {
            promotionsTask = null;
          }
        }
      }
    });
  }

  private void showLoadingDialog() {
    if(loadingDialog == null) {
      loadingDialog = new LoadingDialog(getActivity());
    }
    loadingDialog.show();
  }

  private void hideLoadingDialog() {
    if(loadingDialog != null) {
      loadingDialog.dismiss();
      loadingDialog = null;
    }
  }

  private void logout() {
    AccountManager.getInstance().setReauthRequired();
    runIfAdded(new Runnable() {
      @Override
      public void run() {
        getMainActivity().restartIfSessionChanged();
      }
    });
  }

  @Override
  public void onFragmentVisible() {
    super.onFragmentVisible();
    if (adapter.getItemCount() == 0) {
      refreshInbox();
    }
    adapter.setOnItemCheckListener(itemClickListener);
    adapter.setOnItemLongPressListener(longClickListener);
  }

  @Override
  public void onFragmentInvisible() {
    super.onFragmentInvisible();
    // The dialog is dismissed when the tab is left, and delete clicks stop reaching the listeners.
    hideLoadingDialog();
    adapter.setOnItemCheckListener(null);
    adapter.setOnItemLongPressListener(null);
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_delete:
        // With nothing selected, a toast is shown and true is returned, so the mode stays open.
        if(adapter.getSelectedCount() == 0) {
          showShortToast(R.string.inbox_error_none_selected);
          return true;
        }
        showLoadingDialog();
        // The same snapshot of the selection goes to the task and to the callback, so the callback
        // can compare counts.
        final List<Promotion> promotions = adapter.getSelectedPromotions();
        new DeleteTask(promotions).executeAsyncWithListener(new DeleteCallback(promotions));
        return true;
      default:
        break;
    }
    return false;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (!(context instanceof MainActivity)) {
      throw new IllegalStateException("InboxFragment accepts only MainActivity as its parent.");
    }
  }

  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu) {
    getActivity().getMenuInflater().inflate(R.menu.inbox_contextual_menu, menu);
    // Pull-to-refresh is off during selection, so the list cannot be replaced while items are
    // checked.
    adapter.enableSelection();
    recyclerView.getSwipeToRefresh().setEnabled(false);
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_inbox, container, false);
    adapter = new InboxAdapter(getActivity());
    itemClickListener = new ItemClickListener();
    longClickListener = new ItemLongClickListener();
    recyclerView = view.findViewById(R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    recyclerView.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        refreshInbox();
      }
    });
    recyclerView.setupMoreListener(new OnMoreListener() {
      @Override
      public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
        loadNextPage();
      }
    }, 1);
    recyclerView.setAdapter(adapter);
    return view;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    adapter.disableSelection();
    recyclerView.getSwipeToRefresh().setEnabled(true);
    actionMode = null;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
    // Returning false reports that the menu was not changed.
    return false;
  }

  private class ItemLongClickListener implements InboxAdapter.OnItemLongPressListener {

    @Override
    public void onItemLongPress(int position, Promotion promotion) {
      startSelection(position);
    }
  }

  private class ItemClickListener implements InboxAdapter.OnItemCheckListener {

    @Override
    public void onItemCheck(int position, Promotion promotion) {
      // A tap toggles selection while the mode is open; otherwise it opens that promotion's
      // details.
      if (actionMode != null) {
        adapter.toggleSelection(position);
        updateSelectionTitle(adapter.getSelectedCount());
      } else {
        Navigator.openPromotionDetails(getActivity(), promotion);
      }
    }
  }

  private class DeleteCallback implements Callback<List<Promotion>> {

    private List<Promotion> promotions;

    public DeleteCallback(List<Promotion> promotions) {
      this.promotions = promotions;
    }

    @Override
    public void onFailure(Exception e) {
      hideLoadingDialog();
      showShortToast(R.string.inbox_error_none_deleted);
    }

    @Override
    public void onSuccess(List<Promotion> result) {
      hideLoadingDialog();
      removeMessages(result);
      // For example, 3 selected and 2 deleted gives the partial-deletion message.
      boolean fullDeletion = promotions.size() == result.size();
      showShortToast(fullDeletion ?
          R.string.inbox_success_full_deletion :
          R.string.inbox_error_partial_deletion);
    }
  }

  /**
   * Runs the deletes one after another with executeSync, collecting the promotions whose request
   * succeeded.
   */
  private class DeleteTask extends LockedTask<List<Promotion>> {

    private List<Promotion> promotions;

    public DeleteTask(List<Promotion> promotions) {
      this.promotions = promotions;
    }

    @Override
    protected void onExecute() {
      String token = AccountManager.getInstance().getAccessToken();
      List<Promotion> successful = new ArrayList<>(promotions.size());
      DeletePromotionTask task;
      for(Promotion promotion : promotions) {
        task = new DeletePromotionTask(token, promotion.getId());
        task.executeSync();
        if(task.isSucceeded()) {
          successful.add(promotion);
        } else if(task.getFailure().getCause() instanceof TokenExpiredException) {
          logout();
          break;
        }
      }
      // At least one deletion makes the task succeed with just those items. For example, if 1 of 3
      // fails, the result holds 2. If none succeed, the task fails and DeleteCallback.onFailure
      // runs.
      if(!successful.isEmpty()) {
        setResult(successful);
      } else {
        failTask("No message was deleted.");
      }
    }
  }

  private class InboxLoadCallback implements Callback<List<Promotion>> {

    private boolean refresh;

    public InboxLoadCallback(boolean refresh) {
      this.refresh = refresh;
    }

    @Override
    public void onFailure(Exception e) {
      showShortToast(R.string.inbox_error_spots_request);
      // Only a wrapped token expiry leads to a logout; any other failure just shows the toast.
      if(e.getCause() instanceof TokenExpiredException) {
        logout();
      }
      if(refresh) {
        stopRefreshing();
      } else {
        // Steps back the advance made in loadNextPage, so the next scroll asks for this page
        // again.
        page--;
        stopLoadingMore();
      }
    }

    @Override
    public void onSuccess(List<Promotion> result) {
      // An empty page marks the end. After a refresh, this also leaves the list empty.
      if(result.isEmpty()) {
        reachedEnd = true;
      }
      if(refresh) {
        setMessages(result);
        stopRefreshing();
      } else {
        appendMessages(result);
        stopLoadingMore();
      }
    }
  }
}
