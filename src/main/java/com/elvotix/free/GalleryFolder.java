/*
 * Shows the device media list as a thumbnail grid where the user ticks items, then hides the
 * ticked ones into a chosen data folder. onCreate loads the list into mediaFiles and binds
 * ImageAdapter. Each cell's ViewHolder flips an item's checked flag, and addSelected and
 * removeSelected keep the selected counter and its label in step with those flags. The lock button
 * opens a folder picker that writes the choice into folder. Its confirm button starts a worker
 * thread that calls fUtils.hideFile for every checked item, then, on the UI thread, closes the
 * activity, showing the cantremove notice first when needed.
 */
package com.elvotix.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvotix.free.mediafiles.MediaFile;
import com.elvotix.free.mediafiles.MediaImage;
import com.elvotix.free.utils.FileUtils;
import com.elvotix.free.utils.MediaUtils;
import com.elvotix.free.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class GalleryFolder extends LoginRequireActivity
{
	/**
	 * Header label that shows the selected count; only addSelected and removeSelected write to it.
	 */
	private TextView selNum;
	/**
	 * Destination folder name. It starts as the FOLDER extra and is overwritten when a picker row
	 * matches or is tapped; an empty value blocks hiding with a choose_folder toast.
	 */
	private String folder;
	/**
	 * Count of items whose checked flag is true. It must change only through addSelected and
	 * removeSelected, or the select-all toggle in onCreate picks the wrong branch.
	 */
	private int selected = 0;
	private FileUtils fUtils;
	/**
	 * Folder name labels of the current picker dialog, kept so that a tap can grey every row
	 * before highlighting one. hideFiles builds a new list each time it builds the dialog.
	 */
	private ArrayList<TextView> moveDialogLines;
	/**
	 * Shared by the adapter, the select helpers and the hide thread; each item's checked flag is
	 * the selection state.
	 */
	private ArrayList<MediaFile> mediaFiles;
	/**
	 * Pairs a grid position with the cell holder it was requested for, so the thumbnail task can
	 * tell later whether the cell still shows that position.
	 */
	public class ImageToLoad {
		public ImageToLoad(int i, ViewHolder v)
		{
			position = i;
			holder = v;
		}
		int position;
		ViewHolder holder;
	}
	/**
	 * Reset to true at the start of each hide run. Any HIDE_FILE_SUCCESS_CANT_REMOVE turns it false, and
	 * then the cantremove dialog is shown before closing.
	 */
	boolean canRemove = true;
	//Dialog 
	ProgressDialog progressDialog;
	/**
	 * Unticks only items that are ticked and calls removeSelected once per change, so selected
	 * falls to zero without going below it; invalidateViews then redraws the tick overlays.
	 */
	public void deselectAll()
	{
		for (int i = 0; i < mediaFiles.size(); i++)
		{
			if (mediaFiles.get(i).checked)
			{
				mediaFiles.get(i).checked = false;
				removeSelected();
			}
		}
		GridView imagegrid = (GridView) findViewById(R.id.gridview);
		imagegrid.invalidateViews();
	}
	/**
	 * Flips and counts only unticked items, so calling it twice still leaves selected equal to
	 * mediaFiles.size().
	 */
	public void selectAll()
	{
		for (int i = 0; i < mediaFiles.size(); i++)
		{
			if (!mediaFiles.get(i).checked)
			{
				mediaFiles.get(i).checked = true;
				addSelected();
			}
		}
		GridView imagegrid = (GridView) findViewById(R.id.gridview);
		imagegrid.invalidateViews();
	}
	/**
	 * Needs the gridview from the content view, so it runs after setContentView. The column width
	 * comes from ScreenUtils.getOneThird, the same size that getView gives each cell.
	 */
	private void loadThumbs()
	{
		this.mediaFiles = MediaUtils.getMediaFiles(GalleryFolder.this);
		GridView imagegrid = (GridView) findViewById(R.id.gridview);
		imagegrid.setAdapter(new ImageAdapter(this));
        imagegrid.setColumnWidth(ScreenUtils.getOneThird(this));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery_folder);
		
		// getExtras() must be non-null and carry FOLDER. An empty string means no folder is set
		// yet, which hideFiles treats as Inbox when it highlights a row.
		folder = getIntent().getExtras().getString("FOLDER");
		// Built from the application's files path and user password; the hide thread later uses it
		// for each ticked item.
		fUtils = new FileUtils(((MyApplication)getApplication()).getPathToFiles(), ((MyApplication)getApplication()).getUserPass());
		
		selected = 0;
		selNum = ((TextView) findViewById(R.id.textView1));

		// The font asset is loaded once here and reused by every grid cell and dialog row.
		typeface = Typeface.createFromAsset(getAssets(), "roboto.ttf");
		((TextView) findViewById(R.id.textView1)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView7)).setTypeface(typeface);
		
		((ImageView)findViewById(R.id.imageView1)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			finish();
			}
		});
		((ImageView)findViewById(R.id.imageView4)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			// Works as a toggle. When every item is ticked it clears them all; otherwise it ticks
			// the rest. Example: with 5 items and 3 ticked, selectAll ticks 2 more to reach 5.
			if (mediaFiles.size() == selected)
			{
				deselectAll();
			}
			else
			{
				selectAll();
			}
			}
		});
		((FrameLayout)findViewById(R.id.lock)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			hideFiles();
			}
		});
		loadThumbs();
	}
	/**
	 * Grid adapter over mediaFiles. getItem and getItemId return placeholders, so cells find their
	 * item by position through ViewHolder.id.
	 */
	public class ImageAdapter extends BaseAdapter
	{
		public ImageAdapter(Context outerContext)
		{
		}
		public int getCount()
		{
			return mediaFiles.size();
		}
		public Object getItem(int position)
		{
			return null;
		}
		public long getItemId(int position)
		{
			return 0;
		}
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// A new cell gets a holder whose views are looked up once and sized square from
			// ScreenUtils. A recycled cell reuses the holder stored in its tag.
			if (convertView == null)
			{
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.imagecell, null);
				holder.mainImage = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.bucket = (TextView) convertView.findViewById(R.id.textView1);
				holder.videoIcon = (ImageView) convertView.findViewById(R.id.imageView3);
				holder.mainView = (FrameLayout) convertView.findViewById(R.id.main);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb);
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ScreenUtils.getOneThird(GalleryFolder.this), ScreenUtils.getOneThird(GalleryFolder.this));
				holder.mainView.setLayoutParams(layoutParams);
				holder.selectedView = (FrameLayout) convertView.findViewById(R.id.sel);
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.mainView.setId(position);
			holder.bucket.setId(position);
			holder.mainImage.setId(position);
			holder.videoIcon.setId(position);
			holder.selectedView.setId(position);
			holder.progressBar.setId(position);
			holder.bucket.setTypeface(typeface);
			// Final copy for the listener. reverseState reads holder.id when clicked, so a
			// recycled cell toggles whatever position it shows at that moment.
			final ViewHolder vh = holder;
			holder.mainView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					vh.reverseState();
				}
			});
			if (mediaFiles.get(position).checked)
			{
				holder.selectedView.setVisibility(View.VISIBLE);
			} 
			else
			{
				holder.selectedView.setVisibility(View.INVISIBLE);
			}
			// The cell starts in a loading state, with the spinner shown and the image and video
			// badge hidden until the task finishes for this position.
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.videoIcon.setVisibility(View.GONE);
			holder.mainImage.setVisibility(View.GONE);
			holder.bucket.setText(mediaFiles.get(position).bucketId);
			try
			{
				// Thumbnails load off the UI thread, one task per getView call, so scrolling back
				// over a cell starts another load.
				new AsyncTask<ImageToLoad, Void, Bitmap> () {
					private HiddenFile hiddenFile;
					private ImageToLoad load;
					@Override
					protected Bitmap doInBackground(ImageToLoad... ii)
					{
						Bitmap loadedBitmap = null;
						load = ii[0];
						// The type comes from the name after the last slash of the data path; for
						// example, /x/a.MP4 gives a.MP4, which is typed as video.
						hiddenFile = new HiddenFile(mediaFiles.get(load.position).data.substring(mediaFiles.get(load.position).data.lastIndexOf("/")+1));
						try
						{
							// The thumbnail kind follows the extension type. Other types leave the
							// bitmap null, and any exception from the provider is swallowed and
							// also leaves it null.
							if (hiddenFile.getFileType() == HiddenFile.FILE_TYPE_IMAGE)
								loadedBitmap = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), mediaFiles.get(load.position).id, MediaStore.Images.Thumbnails.MINI_KIND, null);
							if (hiddenFile.getFileType() == HiddenFile.FILE_TYPE_VIDEO)
								loadedBitmap = MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), mediaFiles.get(load.position).id, MediaStore.Video.Thumbnails.MINI_KIND, null);
						} 
						catch (Exception e)
						{
						}
						// an image may need rotating
						if (loadedBitmap != null && (mediaFiles.get(load.position).mediaType == MediaFile.MEDIA_TYPE_IMAGE))
						{
							MediaImage image = (MediaImage) mediaFiles.get(load.position);
							if (image.orientation != 0)
							{
								// Rotates by the stored orientation in degrees into a new filtered
								// bitmap; for example, 90 turns a 512x384 thumbnail into 384x512.
								Matrix matrix = new Matrix();
								matrix.postRotate(image.orientation);
								loadedBitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight(), matrix, true);
							}
						}
						return loadedBitmap;

					}
					protected void onPostExecute(Bitmap result)
					{
						super.onPostExecute(result);
						// skip if the cell has been recycled for another position
						if (load.position == load.holder.id)
						{
							// The image view is shown even when the result is null, so a failed
							// load shows an empty image instead of a spinner.
							load.holder.mainImage.setVisibility(View.VISIBLE);
							if (result != null)
								load.holder.mainImage.setImageBitmap(result);
							if (hiddenFile.getFileType() == HiddenFile.FILE_TYPE_VIDEO)
								load.holder.videoIcon.setVisibility(View.VISIBLE);
							load.holder.progressBar.setVisibility(View.GONE);
						}
					};
				}.execute(new ImageToLoad(position, holder));
			}
			catch (RejectedExecutionException e)
			{
				// If the executor refuses the task, the cell drops the spinner and shows the image
				// view with no bitmap set in this call.
				holder.progressBar.setVisibility(View.GONE);
				holder.mainImage.setVisibility(View.VISIBLE);
			}
			// Set after the task starts. onPostExecute reads holder.id on the UI thread, so it
			// cannot run before this getView call returns.
			holder.id = position;
			return convertView;
		}
	}
	/**
	 * Cell view cache. id is the position the cell currently shows, used both by reverseState and
	 * by the stale-thumbnail check.
	 */
	class ViewHolder
	{
		int id;
		FrameLayout mainView;
		FrameLayout selectedView;
		ProgressBar progressBar;
		ImageView videoIcon;
		TextView bucket;
		ImageView mainImage;
		/**
		 * Flips the checked flag of the shown item and keeps the counter and tick overlay in step
		 * without redrawing the grid.
		 */
		public void reverseState()
		{
			if (mediaFiles.get(id).checked)
			{
				mediaFiles.get(id).checked = false;
				removeSelected();
				selectedView.setVisibility(View.INVISIBLE);
			}
			else
			{
				mediaFiles.get(id).checked = true;
				addSelected();
				selectedView.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * Static so that any Activity can show the cantremove notice. With close true, the understand
	 * button finishes that activity; otherwise only the dialog closes.
	 */
	public static void showRemoveMessage(final Activity activity, final boolean close)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.cantremove).setPositiveButton(R.string.understand, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				if (close)
					activity.finish();
			}
		});
		builder.create().show();
	}
	/**
	 * Builds the folder picker from fUtils.getListOfSortedDataFolders(false). A null list shows
	 * someerror and opens no dialog.
	 */
	private void hideFiles()
	{
		final Dialog dialog = new Dialog(this, R.style.ThemeDialogCustom);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		LayoutInflater mInflater = getLayoutInflater();
		View v = mInflater.inflate(R.layout.dialog_hide, null);
		((TextView) v.findViewById(R.id.textView1)).setTypeface(typeface);
		((TextView) v.findViewById(R.id.textView2)).setTypeface(typeface);
		((TextView) v.findViewById(R.id.textView3)).setTypeface(typeface);
		((TextView) v.findViewById(R.id.TextView01)).setTypeface(typeface);

		LinearLayout ll = (LinearLayout) v.findViewById(R.id.list);
		ArrayList<String> list = fUtils.getListOfSortedDataFolders(false);
		if (list == null)
		{
			Toast.makeText(this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
		} 
		else
		{
			moveDialogLines = new ArrayList<TextView>();
			String tFold = folder;
			// An empty folder is treated as Inbox for highlighting. If Inbox is in the list,
			// folder becomes Inbox, so confirming without a tap hides into Inbox.
			if (tFold.equals("")) tFold = "Inbox";
			for (int i = 0; i < list.size(); i++)
			{
				final View vv = mInflater.inflate(R.layout.move_dialog_item, null);
				((TextView) vv.findViewById(R.id.TextView03)).setTypeface(typeface);
				final String cFolder = list.get(i);
				LinearLayout llTemp = (LinearLayout) vv.findViewById(R.id.main);
				final TextView foldName = ((TextView) vv.findViewById(R.id.TextView03));
				moveDialogLines.add(foldName);
				if (list.get(i).equals(tFold))
				{
					foldName.setTextColor(getResources().getColor(R.color.purple_top));
					folder = tFold;
				}
				// Tapping a row greys every row, highlights this one and makes its name the
				// destination.
				llTemp.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int i = 0; i < moveDialogLines.size(); i++)
						{
							moveDialogLines.get(i).setTextColor(getResources().getColor(R.color.grey_text));
						}
						foldName.setTextColor(getResources().getColor(R.color.purple_top));
						folder = cFolder;
					}
				});
				((TextView) vv.findViewById(R.id.TextView03)).setText(list.get(i));
				// The icon is chosen by exact name; any other name gets the generic folder icon.
				if (list.get(i).equals("Inbox"))
					((ImageView) vv.findViewById(R.id.ImageView03)).setImageResource(R.drawable.ic_inbox_sm);
				else if (list.get(i).equals("Videos"))
					((ImageView) vv.findViewById(R.id.ImageView03)).setImageResource(R.drawable.ic_video_sm);
				else if (list.get(i).equals("Wallet"))
					((ImageView) vv.findViewById(R.id.ImageView03)).setImageResource(R.drawable.ic_wallet_sm);
				else ((ImageView) vv.findViewById(R.id.ImageView03)).setImageResource(R.drawable.ic_folder);
				ll.addView(vv);
			}
			dialog.setContentView(v);

			((TextView) v.findViewById(R.id.textView3)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Still empty only when no row matched the current folder and none was tapped.
					if (folder.equals(""))
					{
						Toast.makeText(GalleryFolder.this, getResources().getString(R.string.choose_folder), Toast.LENGTH_LONG).show();
					} 
					else
					{
						progressDialog = ProgressDialog.show(GalleryFolder.this, "", getResources().getString(R.string.hiding));
						progressDialog.show();
						// Hiding runs on a plain thread so the UI keeps drawing the progress
						// dialog; the thread reads mediaFiles and folder while it runs.
						Thread hideThread = new Thread() {
							public void run()
							{
								try
								{
									canRemove = true;
									for (int i = 0; i < mediaFiles.size(); i++)
									{
										if (mediaFiles.get(i).checked)
										{
											try
											{
												String tFold = folder;
												if (tFold.equals("")) tFold = "Inbox";
												// A failure on one file is printed and skipped so
												// the rest still get hidden. Only
												// HIDE_FILE_SUCCESS_CANT_REMOVE changes the outcome
												// flag.
												if (fUtils.hideFile(GalleryFolder.this, tFold, mediaFiles.get(i)) == FileUtils.HIDE_FILE_SUCCESS_CANT_REMOVE) canRemove = false;
											} 
											catch (Exception e)
											{
												e.printStackTrace();
											}
										}
									}
									// UI work goes back to the main thread. finish() closes at
									// once, while the cantremove path closes only after the user
									// taps understand.
									runOnUiThread(new Runnable() {
										@Override
										public void run()
										{
											try
											{
												progressDialog.dismiss();
												if (!canRemove)
													showRemoveMessage(GalleryFolder.this, true);
												else
													finish();
											} 
											catch (Exception e)
											{
											}
										}
									});
								} 
								catch (Exception e)
								{
									e.printStackTrace();
									// Covers errors outside the per-file try: it dismisses the
									// progress dialog and shows someerror without closing the
									// activity.
									runOnUiThread(new Runnable() {
										@Override
										public void run()
										{
											progressDialog.dismiss();
											Toast.makeText(GalleryFolder.this, getResources().getString(R.string.someerror), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						hideThread.start();
						// The picker closes at once; the progress dialog stays until the thread
						// posts back.
						dialog.dismiss();
					}
				}
			});
			((TextView) v.findViewById(R.id.TextView01)).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * Counter and label change together; callers are clicks and the select helpers, all on the UI
	 * thread.
	 */
	public void addSelected()
	{
		selected++;
		selNum.setText(selected + "");
	}
	public void removeSelected()
	{
		selected--;
		selNum.setText(selected + "");
	}
}
