/*
 * Lets the user share the budget sync file through Google Drive and manage who may edit it. On
 * creation it builds an OAuth2 Drive credential from the stored account preference and, on a
 * background thread, lists non-trashed Drive files titled BBSync.bin. With no match it offers to
 * upload a fresh export or pick a shared file, with several it shows a message, and with exactly
 * one it fills the owner row and up to five editor rows. Adding or revoking an editor calls the
 * Drive permissions API on a worker thread and then restarts the activity so the search runs
 * again. Worker threads reach the UI only through showProgress, hideProgress, showToast and
 * runOnUiThread, and they all use the Drive client stored in mService before the first thread
 * starts.
 */
package de.torteria.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.google.api.services.drive.model.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * An activity to share the budget sync file via Google Drive.
 */
public class SharingActivity extends BaseActivity {
	/**
	 * Preference key for the Google account name given to the credential; when it is null or
	 * empty, searchSyncFiles starts no search.
	 */
	private static final String PREF_GOOGLE_ACCOUNT = "pref_google_account";
	/**
	 * Preference key for the owner's display name, written only while no name is stored yet.
	 */
	private static final String PREF_GOOGLE_ACCOUNT_NAME = "pref_google_account_name";
	/**
	 * Drive title that the search query matches and that new uploads get; the local export uses
	 * the same name.
	 */
	private static final String SYNC_FILE_NAME = "BBSync.bin";
	/**
	 * Name under which the owner's profile picture is cached through Util; it is saved only when
	 * no cached picture loads.
	 */
	private static final String PROFILE_PHOTO = "profile_photo.png";
	/**
	 * Drive client used by every background thread; being static it survives a restart, and
	 * searchSyncFiles replaces it whenever an account is stored.
	 */
	private static Drive mService;
	private GoogleAccountCredential mCredential;
	/**
	 * Created lazily on the UI thread by showProgress and reused for every later progress message.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * Guard that the search thread checks and sets so a second search returns at once while one
	 * runs; it is cleared after success and after errors.
	 */
	private boolean syncRunning = false;

	/**
	 * Uses the Android-compatible HTTP transport with Gson; the root URL comes from the
	 * drive.rootUrl system property when set, otherwise from the library default.
	 */
	private Drive getDriveService(GoogleAccountCredential credential) {
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
	}

	/**
	 * Create an intent for picking the sync file.
	 * 
	 * @return intent for picking a file
	 */
	public Intent createFilePickerIntent() {
		// ACTION_OPEN_DOCUMENT hands back a document URI, not a copy, which onActivityResult opens
		// in write mode and stores as a preference.
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		// Restricting to openable documents means the returned URI can be opened with
		// openFileDescriptor.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/binary");

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate so the action bar style takes effect; any
		// exception here is only printed.
		try {
			ThemeSetter.setThemeWithActionbar(this);
			super.onCreate(savedInstanceState);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			setContentView(R.layout.activity_sharing);
			// Runs after setContentView because the search thread later fills views from this
			// layout.
			searchSyncFiles();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 123 is handled, the code doSearchFiles uses when starting the picker;
		// other results fall through with no action.
		switch (requestCode) {
		case 123:
			// This first write runs on the UI thread, and every exception in it is swallowed, so
			// the worker thread below is started either way.
			try {
				ParcelFileDescriptor pfd = getContentResolver()
						.openFileDescriptor(data.getData(), "w");
				FileOutputStream fileOutputStream = new FileOutputStream(
						pfd.getFileDescriptor());
				showProgress(getString(R.string.uploading_file));
				ObjectOutputStream o = new ObjectOutputStream(fileOutputStream);
				// A single int is written through Java serialization; the worker thread writes the
				// same value again to the stored URI.
				o.writeInt(12345);
				o.flush();
				o.close();

				fileOutputStream.flush();
				fileOutputStream.close();
				pfd.close();

			} catch (Exception e) {
				// errors here are ignored
			}
			// The finally block hides progress and restarts the activity whether the write
			// succeeded, failed or was skipped.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						String newUri = data.getDataString();
						Log.i("URI", newUri);
						// The URI is saved under pref_shared_sync_file before writing, so it stays
						// recorded even if the write below throws.
						PrefHelper.writePref(SharingActivity.this,
								"pref_shared_sync_file", newUri);

						// A null or empty URI skips the write but still reaches the restart in
						// finally.
						if (newUri != null && newUri.length() > 0) {
							MyDataSource dataSource = new MyDataSource(
									SharingActivity.this);
							// The data source is opened before the write and closed after it
							// inside the same try block.
							dataSource.open();

							Uri uri = Uri.parse(newUri);
							Log.i("URI", newUri);
							showProgress(getString(R.string.updating_file));
							ParcelFileDescriptor pfd = getContentResolver()
									.openFileDescriptor(uri, "w");
							FileOutputStream fileOutputStream = new FileOutputStream(
									pfd.getFileDescriptor());
							showProgress(getString(R.string.uploading_file));
							ObjectOutputStream o = new ObjectOutputStream(
									fileOutputStream);
							o.writeInt(12345);
							o.flush();
							o.close();

							fileOutputStream.flush();
							fileOutputStream.close();
							pfd.close();
							dataSource.close();

							// Progress is hidden here and again in finally; hideProgress tolerates
							// being called twice.
							hideProgress();
						}
					} catch (Exception e) {
						e.printStackTrace();
						showToast(e.getMessage());
					} finally {
						hideProgress();

						// apply the changes
						restart();
					}
				}
			});
			t.start();
		}
	}

	/**
	 * Builds the credential with the DRIVE_FILE scope and, only when an account name is stored,
	 * starts the search on a new thread; otherwise the layout stays as inflated.
	 */
	private void searchSyncFiles() {
		mCredential = GoogleAccountCredential.usingOAuth2(this,
				Arrays.asList(new String[] { DriveScopes.DRIVE_FILE }));

		String account = PrefHelper.readPref(SharingActivity.this,
				PREF_GOOGLE_ACCOUNT);

		if (account != null && account.length() > 0) {
			mCredential.setSelectedAccountName(account);
			// The Drive client is rebuilt from the credential each time, before the thread that
			// uses it is started.
			mService = getDriveService(mCredential);

			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// Returns early when another search already holds the flag.
						if (SharingActivity.this.syncRunning) {
							// sync is already running, quit immediately!
							return;
						} else {
							SharingActivity.this.syncRunning = true;
						}

						// On API 18 and later, where SCREEN_ORIENTATION_LOCKED exists, rotation is
						// locked so the activity is not recreated mid-search; finally restores
						// sensor orientation.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
						}

						doSearchFiles();
						syncRunning = false;
					} catch (Exception e) {
						// On failure the flag is cleared and progress hidden; an exception without
						// a message produces no log and no toast.
						syncRunning = false;
						hideProgress();

						// don't print if null
						if (e.getMessage() != null) {
							Log.e("TorteRia", e.getMessage());

							showToast(e.getMessage());
						}
					} finally {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					}
				}
			});

			t.start();
		}
	}

	/**
	 * Exports local data to a file through MyDataSource, uploads it as a new Drive file, stores
	 * Drive's MD5 of it under md5_checksum, and restarts the activity. It blocks on the network,
	 * so callers run it on a worker thread.
	 */
	private void writeNewSyncFile() throws IOException {
		showProgress(getString(R.string.writing_file));
		MyDataSource dataSource = new MyDataSource(this);
		dataSource.open();
		// writeFile returns the local path of the export, which becomes the upload's media
		// content.
		String filePath = dataSource.writeFile(SYNC_FILE_NAME, this,
				new DateHelper(this), true);
		dataSource.close();

		File file = new File(filePath);

		FileContent mediaContent = new FileContent("application/binary", file);
		com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
		body.setTitle(SYNC_FILE_NAME);
		body.setMimeType("application/binary");

		showProgress(getString(R.string.uploading_file));
		// insert creates a new Drive file on every call; two uploads give two matching titles,
		// which doSearchFiles then reports as several files.
		com.google.api.services.drive.model.File fileUploaded = mService
				.files().insert(body, mediaContent).execute();

		// fetch md5
		String checksum = fileUploaded.getMd5Checksum();
		// The checksum Drive computed for the uploaded content is kept in preferences under
		// md5_checksum.
		PrefHelper.writePref(SharingActivity.this, "md5_checksum",
				checksum);

		hideProgress();

		if (fileUploaded != null) {
			showToast(getString(R.string.file_)
					+ fileUploaded.getOriginalFilename()
					+ getString(R.string.saved_in_drive));

			// Restart re-runs onCreate, whose search now finds the uploaded file and shows its
			// owner.
			restart();
		}
	}

	/**
	 * Search the sync file in Google Drive and show its owner and editors.
	 * 
	 * @return always false
	 */
	private boolean doSearchFiles() throws IOException {
		// Progress stays visible until a result case hides it or a page finishes.
		showProgress(getString(R.string.searching_sync_file));

		// Matches non-trashed files whose title is exactly BBSync.bin among those the DRIVE_FILE
		// scope lets the app see.
		Drive.Files.List request = mService.files().list()
				.setQ("trashed = false and title='" + SYNC_FILE_NAME + "'");

		// The first page is fetched before the loop; later pages are fetched at the end of each
		// pass while a next-page token exists.
		FileList files = request.execute();

		// Each pass handles one page; the no-match and several-match cases return from inside the
		// loop, so only a page with exactly one file reaches the owner and editor display.
		do {
			try {
				ArrayList<com.google.api.services.drive.model.File> result = (ArrayList<com.google.api.services.drive.model.File>) files
						.getItems();

				// No match: a dialog offers to create a new file or load a shared one, while this
				// thread returns at once.
				if (result.size() == 0) {
					hideProgress();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							MsgBox.ask(SharingActivity.this,
									"Found no sync file in Google Drive. Do you want to..",
									"Create a new file", "Load a shared file",
									new Runnable() {

										@Override
										public void run() {
											// The upload gets its own thread because this callback
											// runs on the UI thread, where network calls are not
											// allowed.
											Thread t = new Thread(
													new Runnable() {

														@Override
														public void run() {
															try {
																writeNewSyncFile();
															} catch (Exception e) {
																e.printStackTrace();
															}
														}
													});

											t.start();

										}
									}, new Runnable() {

										@Override
										public void run() {

											MsgBox.ask(
													SharingActivity.this,
													"On the next screen, go to your Google Drive, then to Shared Files and select "
															+ SYNC_FILE_NAME,
													"OK", null, new Runnable() {

														@Override
														public void run() {
															// The picked document comes back in onActivityResult
															// under request code 123.
															Intent intent = createFilePickerIntent();
															startActivityForResult(
																	intent, 123);
														}
													}, null);

										}
									});

						}
					});

					return false;
				} else if (result.size() > 1) {
					hideProgress();

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							MsgBox.msg(
									SharingActivity.this,
									getString(R.string.several_bbsync_bin_files));
						}
					});

					return false;
				}

				// for each, check if we could get photo.
				Bitmap personImage = null;
				// Runs once, since result holds exactly one file at this point.
				for (final com.google.api.services.drive.model.File file : result) {

					final String emailAddress;
					final boolean isOwner;
					// only the first owner is shown
					Iterator<User> owners = file.getOwners().iterator();
					// Only the first owner is used; with no owner the email is empty and isOwner
					// false, so every delete button ends up disabled.
					if (owners.hasNext()) {
						final User owner = owners.next();
						User.Picture pic = owner.getPicture();
						if (pic != null) {
							try {
								// The picture is downloaded on this background thread, and the
								// stream is closed by try-with-resources.
								try (java.io.InputStream in = new URL(pic.getUrl())
										.openConnection().getInputStream()) {
									personImage = BitmapFactory.decodeStream(in);
								}

								// save it
								try {

									// save bitmap if it does not exist yet in our
									// folders.
									Bitmap personBitmap = Util.loadBitmap(
											SharingActivity.this, PROFILE_PHOTO);

									// The picture is cached only when none loads from storage, so
									// an existing cached photo is never replaced.
									if (personBitmap == null) {
										Util.saveBitmap(SharingActivity.this,
												personImage, PROFILE_PHOTO);
									}

									// notice the person name:
									String personNameStored = PrefHelper.readPref(
											SharingActivity.this,
											PREF_GOOGLE_ACCOUNT_NAME);

									// The display name is written only while the preference is
									// unset.
									if (personNameStored == null) {
										// write it.

										PrefHelper.writePref(
												SharingActivity.this,
												PREF_GOOGLE_ACCOUNT_NAME,
												owner.getDisplayName());
									}
								} catch (Exception e) {
								}

							} catch (Exception e) {
								// A failed download leaves personImage null, so the image view
								// keeps whatever it showed before.
								personImage = null;
							}
						}

						emailAddress = owner.getEmailAddress();
						// Whether the signed-in account owns the file; it decides whether add and
						// delete buttons work.
						isOwner = owner.getIsAuthenticatedUser();

						// Copied into a final local so the UI runnable can capture it.
						final Bitmap personPhotoImage = personImage;

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									TextView personNameText = (TextView) findViewById(R.id.textViewPerson);
									personNameText.setText(owner
											.getDisplayName());
									personNameText
											.setVisibility(android.view.View.VISIBLE);

									TextView emailText = (TextView) findViewById(R.id.textViewEmail);
									emailText.setText(owner.getEmailAddress());
									emailText
											.setVisibility(android.view.View.VISIBLE);

									ImageView imageView = (ImageView) findViewById(R.id.imageView);
									if (personPhotoImage != null) {
										imageView
												.setImageBitmap(personPhotoImage);
									}
									imageView
											.setVisibility(android.view.View.VISIBLE);

									findViewById(R.id.textViewOwnerTitle)
											.setVisibility(
													android.view.View.VISIBLE);

									Button buttonAdd = (Button) findViewById(R.id.buttonAdd);
									buttonAdd
											.setVisibility(android.view.View.VISIBLE);
									findViewById(R.id.textAddHint)
											.setVisibility(
													android.view.View.VISIBLE);

									findViewById(R.id.sep1).setVisibility(
											android.view.View.VISIBLE);

									// Only the owner can add editors; for others the button is
									// shown but disabled.
									if (owner.getIsAuthenticatedUser() == false) {
										buttonAdd.setEnabled(false);
									} else {
										// ok. Set event.
										buttonAdd
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														// get user input for
														// new shared user
														final EditText input = new EditText(
																SharingActivity.this);

														LinearLayout inputLayout = new LinearLayout(
																SharingActivity.this);
														inputLayout
																.setOrientation(LinearLayout.VERTICAL);

														LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
																LinearLayout.LayoutParams.MATCH_PARENT,
																LinearLayout.LayoutParams.WRAP_CONTENT);

														// Pixel padding from Util.computePixel for 20 is
														// applied to both sides of the input field.
														int pixels = Util
																.computePixel(
																		SharingActivity.this,
																		20);
														inputLayout
																.setPadding(
																		pixels,
																		0,
																		pixels,
																		0);

														inputLayout.addView(
																input, lp);

														new AlertDialog.Builder(
																SharingActivity.this)
																.setTitle(
																		R.string.share_sync_file_)
																.setMessage(
																		R.string.gmail_address_of_the_new_editor)
																.setView(
																		inputLayout)
																.setPositiveButton(
																		android.R.string.yes,
																		new DialogInterface.OnClickListener() {

																			public void onClick(
																					DialogInterface dialog,
																					int whichButton) {
																				// The trimmed text is sent as the new editor's
																				// address; any API error shows up as a toast.
																				final String value = input
																						.getText()
																						.toString()
																						.trim();

																				Thread t = new Thread(
																						new Runnable() {

																							@Override
																							public void run() {
																								try {
																									// A user-type permission with the writer role,
																									// identified by the entered value.
																									Permission newPermission = new Permission();
																									newPermission
																											.setValue(value);
																									newPermission
																											.setType("user");
																									newPermission
																											.setRole("writer");
																									// The blocking permission insert runs on this worker
																									// thread; on success the restart shows the new
																									// editor row.
																									mService.permissions()
																											.insert(file.getId(),
																													newPermission)
																											.execute();

																									// refresh
																									// the
																									// activity
																									restart();
																								} catch (Exception e) {
																									showToast(e
																											.getMessage());
																								}
																							}
																						});

																				t.start();
																			}
																		})
																.setNegativeButton(
																		android.R.string.no,
																		new DialogInterface.OnClickListener() {

																			public void onClick(
																					DialogInterface dialog,
																					int whichButton) {

																			}
																		})
																.show();

													}
												});
									}
								} catch (Exception e) {
									// don't print if null
									if (e.getMessage() != null) {
										Log.e("TorteRia", e.getMessage());

										showToast(e.getMessage());
									} else {
										// An exception without a message shows the no-sync-file
										// text instead.
										showToast(getString(R.string.found_no_sync_file_in_google_drive));
									}
								}
							}
						});
					} else {
						emailAddress = "";
						isOwner = false;
					}

					/*
					 * Now search for shared people - we don't output the owner
					 * here.
					 */

					String fileId = file.getId();
					// Lists every permission of the file, the owner's included; the owner is
					// skipped below by email.
					PermissionList permList = mService.permissions()
							.list(fileId).execute();

					ArrayList<Permission> perms = (ArrayList<Permission>) permList
							.getItems();

					// The layout has five fixed rows; the index j picks the row for each shown
					// permission.
					final int[] personViews = { R.id.textViewPerson1,
							R.id.textViewPerson2, R.id.textViewPerson3,
							R.id.textViewPerson4, R.id.textViewPerson5, };

					final int[] emailViews = { R.id.textViewEmail1,
							R.id.textViewEmail2, R.id.textViewEmail3,
							R.id.textViewEmail4, R.id.textViewEmail5, };

					final int[] imageViews = { R.id.imageView1, R.id.imageView2,
							R.id.imageView3, R.id.imageView4, R.id.imageView5 };

					final int[] buttonDelViews = { R.id.buttonDel1, R.id.buttonDel2,
							R.id.buttonDel3, R.id.buttonDel4, R.id.buttonDel5 };

					int j = 0;

					// j counts only shown rows, so the skipped owner leaves no gap; permissions
					// past the fifth shown one are not displayed.
					for (final Permission p : perms) {
						// there are only five rows to show people in.
						if (j > 4)
							break;

						// Skips the owner's own permission; with no owner, emailAddress is empty
						// and skips only a permission whose email is empty.
						if (emailAddress.equals(p.getEmailAddress())) {
							continue;
						}

						try {
							// A null or unreachable photo link throws, and the catch leaves the
							// row without a new picture.
							try (java.io.InputStream in = new URL(p.getPhotoLink())
									.openConnection().getInputStream()) {
								personImage = BitmapFactory.decodeStream(in);
							}
						} catch (Exception e) {
							personImage = null;
						}

						// The row index and bitmap are copied into finals for the runnable,
						// because j and personImage change on later iterations.
						final int i = j;
						final Bitmap personPhotoImage2 = personImage;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									findViewById(R.id.textViewPermTitle)
											.setVisibility(
													android.view.View.VISIBLE);

									TextView personText = (TextView) findViewById(personViews[i]);
									personText.setText(p.getName());
									personText
											.setVisibility(android.view.View.VISIBLE);

									TextView emailText = (TextView) findViewById(emailViews[i]);
									emailText.setText(p.getEmailAddress());
									emailText
											.setVisibility(android.view.View.VISIBLE);

									ImageView imageView = (ImageView) findViewById(imageViews[i]);
									if (personPhotoImage2 != null) {
										imageView
												.setImageBitmap(personPhotoImage2);
									}
									imageView
											.setVisibility(android.view.View.VISIBLE);

									final Button buttonDel = (Button) findViewById(buttonDelViews[i]);
									buttonDel
											.setVisibility(android.view.View.VISIBLE);

									// Revoking works only for the owner; others see disabled
									// delete buttons.
									if (isOwner == false) {
										buttonDel.setEnabled(false);
									} else {
										// set event
										buttonDel
												.setOnClickListener(new View.OnClickListener() {

													@Override
													public void onClick(View v) {
														// Asks for confirmation; on yes the delete runs on a
														// worker thread and the activity restarts to drop
														// the row.
														MsgBox.ask(
																SharingActivity.this,
																getString(R.string.really_revoke_access_),
																getString(android.R.string.yes),
																getString(android.R.string.no),
																new Runnable() {

																	@Override
																	public void run() {

																		Thread t = new Thread(
																				new Runnable() {

																					@Override
																					public void run() {
																						try {
																							mService.permissions()
																									.delete(file.getId(),
																											p.getId())
																									.execute();
																							// refresh
																							// the
																							// activity
																							restart();
																						} catch (Exception e) {
																							showToast(e
																									.getMessage());
																						}
																					}
																				});

																		t.start();

																	}
																}, null);
													}
												});

									}
								} catch (Exception e) {
									// don't print if null
									if (e.getMessage() != null) {
										Log.e("TorteRia", e.getMessage());

										showToast(e.getMessage());
									} else {
										showToast(getString(R.string.found_no_sync_file_in_google_drive));
									}
								}
							}
						});

						j++;
					}
				}

				// Hidden after each page that showed the owner and editors.
				hideProgress();

				// The next-page token drives the loop; a null or empty token ends it.
				request.setPageToken(files.getNextPageToken());
				if (request.getPageToken() != null && request.getPageToken().length() > 0)
					files = request.execute();
			} catch (Exception e) {
				// Clearing the token ends the do-while after an error, so a failing page is not
				// retried.
				request.setPageToken(null);

				hideProgress();
				syncRunning = false;

				// don't print if null
				if (e.getMessage() != null) {
					Log.e("TorteRia", e.getMessage());

					showToast(e.getMessage());
				} else {
					showToast(getString(R.string.found_no_sync_file_in_google_drive));
				}
			}
		} while (request.getPageToken() != null
				&& request.getPageToken().length() > 0);

		return false;
	}

	/**
	 * Reuses the launching intent so the new instance repeats the Drive search; NO_ANIMATION hides
	 * the swap.
	 */
	public void restart() {
		// to update everything in the activity
		Intent i = getIntent();
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sharing, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the activity; every item, including others, is reported as handled.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}

		return true;
	}

	/**
	 * Callable from worker threads because it posts to the UI thread; the same dialog instance
	 * just gets a new message.
	 */
	public void showProgress(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(SharingActivity.this);
				}

				// keep the screen on while the dialog is shown
				mProgressDialog.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				mProgressDialog.setMessage(message);
				mProgressDialog.show();
			}
		});
	}

	/**
	 * Exceptions from dismiss, for example when no dialog was ever shown, are caught and logged
	 * only when they have a message.
	 */
	public void hideProgress() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					mProgressDialog.dismiss();
				} catch (Exception e) {
					if (e.getMessage() != null)
						Log.e("TorteRia", e.getMessage());
				}
			}
		});
	}

	/**
	 * Posts a long toast centred on screen, so worker threads can report errors.
	 */
	public void showToast(final String toast) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// let's post it to the UI Thread
				Toast toastObj;

				toastObj = Toast.makeText(SharingActivity.this, toast, Toast.LENGTH_LONG);
				toastObj.setGravity(Gravity.CENTER, 0, 0);
				toastObj.show();
			}
		});

	}
}
