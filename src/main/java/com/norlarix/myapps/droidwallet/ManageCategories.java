/*
 * The activity keeps one list, types, filled from MoneyDbAdapter for the current type and sort
 * order, and binds it to the ListView. Tapping a row opens a chain of dialogs. The actions dialog
 * leads to edit, move up or down, or delete. Delete then leads either to moving the row's entries
 * to another category or to deleting them with it. Each dialog writes through db and then calls
 * loadTypes, which reads the categories again and refreshes the list. The sort order is saved in
 * the instance state, so it survives a rebuild of the activity.
 */
package com.norlarix.myapps.droidwallet;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import com.norlarix.myapps.droidwallet.Classes.TransactionType;
import com.norlarix.myapps.droidwallet.dialogs.ColorPickerDialogFragment;
import com.norlarix.myapps.droidwallet.helpers.GlobalSettings;
import com.norlarix.myapps.droidwallet.helpers.StaticMethods;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Lists the categories of the "t_type" extra (0 expense, 1 income) with their colours, and adds,
 * edits, reorders and deletes them. Back returns RESULT_OK so the caller reloads its categories;
 * menu item 17 returns 999 to exit the app.
 */
public class ManageCategories extends DroidWalletActivity {

	/**
	 * Singleton from getInstance, opened in onCreate only if it is not already open, and used by
	 * every read and write below.
	 */
	private MoneyDbAdapter db;
	/**
	 * Passed to every db call so that queries and changes stay within expenses (0) or incomes (1).
	 */
	private int type;
	/** The getAllTypes sort order: 0 by position, 1 A-Z, 2 most used, 3 Z-A. */
	private int sortOrder = 0;
	/**
	 * The same list instance the adapter wraps; loadTypes refills it in place, and its indices are
	 * the list positions used by showActionsDialog and move.
	 */
	private final List<TransactionType> types = new ArrayList<>();
	private ArrayAdapter<TransactionType> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView to take effect.
		switch (new GlobalSettings(this).themeSelection) {
			// A themeSelection outside 0 to 2 sets no theme here, so the manifest theme stays.
			case 0:
				setTheme(R.style.Theme_DroidWallet_Dark);
				break;
			case 1:
				setTheme(R.style.Theme_DroidWallet_Light);
				break;
			case 2:
				setTheme(R.style.Theme_DroidWallet_OldSchool);
				break;
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_categories);

		// With no extra, the screen shows expense categories.
		type = getIntent().getIntExtra("t_type", 0);
		if (savedInstanceState != null)
			sortOrder = savedInstanceState.getInt("sort_order", 0);

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(R.string.manage_cat);
		ab.setSubtitle(type == 1 ? R.string.income : R.string.expense);
		// The bar colour matches the subtitle: green for income, red for expense.
		ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
				type == 1 ? R.color.green_500 : R.color.red_500)));

		db = MoneyDbAdapter.getInstance(this);
		if (!db.isOpen())
			db.open();

		// The adapter is built over types itself, so filling that list and notifying is enough to
		// redraw.
		adapter = createAdapter(types);
		ListView list = (ListView) findViewById(R.id.category_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showActionsDialog(position);
			}
		});
		loadTypes();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("sort_order", sortOrder);
	}

	/** Rows of the row layout: the name, and the colour as a dot. */
	private ArrayAdapter<TransactionType> createAdapter(List<TransactionType> items) {
		// ArrayAdapter puts each item's toString() into R.id.category_name of the row layout.
		return new ArrayAdapter<TransactionType>(this, R.layout.manage_categories_item,
				R.id.category_name, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				// Rows can be recycled, so the colour dot is set again on every call rather than
				// only when the view is created.
				view.findViewById(R.id.category_color).setBackgroundDrawable(
						StaticMethods.getOvalShapeDrawable(getItem(position).color));
				return view;
			}
		};
	}

	/** Reads the rows of a types cursor and closes it. */
	private List<TransactionType> readTypes(Cursor cursor) {
		List<TransactionType> items = new ArrayList<>();
		// On an empty cursor, isAfterLast is already true after moveToFirst, so the result is an
		// empty list.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TransactionType t = new TransactionType();
			// getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks the
			// column.
			t.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			t.name = cursor.getString(cursor.getColumnIndexOrThrow("t_name"));
			t.color = cursor.getInt(cursor.getColumnIndexOrThrow("color_id"));
			items.add(t);
			cursor.moveToNext();
		}
		cursor.close();
		return items;
	}

	private void loadTypes() {
		// Clearing and refilling, rather than assigning a new list, keeps the instance the adapter
		// holds.
		types.clear();
		types.addAll(readTypes(db.getAllTypes(type, sortOrder)));
		adapter.notifyDataSetChanged();
	}

	private void showActionsDialog(final int position) {
		final TransactionType item = types.get(position);
		String[] actions = {getString(R.string.manage_edit), getString(R.string.manage_move_up),
				getString(R.string.manage_move_down), getString(R.string.delete)};
		new AlertDialog.Builder(this)
				.setTitle(item.name)
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which follows the order of the actions array: edit, up, down, delete.
						switch (which) {
							case 0:
								showEditDialog(item);
								break;
							case 1:
								// On the first row, to is -1 and move does nothing; on the last
								// row, moving down gives to = size and likewise returns.
								move(position, position - 1);
								break;
							case 2:
								move(position, position + 1);
								break;
							case 3:
								showDeleteDialog(item);
								break;
						}
					}
				})
				.show();
	}

	/**
	 * Moves a row within the list as shown and stores that whole order as the positions, so a
	 * sorted list keeps its order once a row is moved. The list then shows the position order.
	 */
	private void move(int from, int to) {
		if (to < 0 || to >= types.size())
			return;
		// Remove then insert: [A,B,C] with move(2,1) removes C to give [A,B], then inserts it at 1
		// to give [A,C,B].
		types.add(to, types.remove(from));
		// Every row's current index is written, which costs one db call per category, not just for
		// the two rows that changed place.
		for (int i = 0; i < types.size(); i++)
			db.editTypePos(types.get(i).id, i, type);
		// Resetting to position order makes the reload show the order just written; an A-Z sort
		// would otherwise undo the move on screen.
		sortOrder = 0;
		loadTypes();
	}

	/** Adds a category when item is null, otherwise edits its name and colour. */
	private void showEditDialog(final TransactionType item) {
		Random rand = new Random();
		// A one-element array, so the picker callback and the save button can read and change the
		// chosen colour. A new category starts with a random colour.
		final int[] color = {item == null
				? Color.rgb(rand.nextInt(256), rand.nextInt(256), rand.nextInt(256)) : item.color};
		// 16dp in pixels; at density 2 this is 32px, and the swatch below is 2 * pad, a 32dp
		// square.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, 0);
		final EditText name = new EditText(this);
		name.setSingleLine();
		name.setHint(R.string.manage_name_hint);
		if (item != null)
			name.setText(item.name);
		layout.addView(name);

		LinearLayout colorRow = new LinearLayout(this);
		colorRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
		final View swatch = new View(this);
		swatch.setBackgroundDrawable(StaticMethods.getOvalShapeDrawable(color[0]));
		colorRow.addView(swatch, new LinearLayout.LayoutParams(2 * pad, 2 * pad));
		Button change = new Button(this);
		change.setText(R.string.change_color);
		change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ColorPickerDialogFragment picker = ColorPickerDialogFragment.newInstance(color[0]);
				picker.setColorPickerSetter(new ColorPickerDialogFragment.ColorPickerSetter() {
					@Override
					public void onColorSelected(int newColor) {
						color[0] = newColor;
						swatch.setBackgroundDrawable(StaticMethods.getOvalShapeDrawable(newColor));
					}
				});
				picker.show(getSupportFragmentManager(), "color_picker");
			}
		});
		colorRow.addView(change);
		layout.addView(colorRow);

		// The positive button gets a null listener here because a builder listener would always
		// dismiss the dialog; the real listener is attached in onShow.
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(item == null ? R.string.manage_add_category : R.string.manage_edit)
				.setView(layout)
				.setPositiveButton(R.string.save, null)
				.setNegativeButton(R.string.cancel, null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// Set here so an empty name keeps the dialog open.
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Trimming means a name of only spaces counts as empty.
						String text = name.getText().toString().trim();
						if (text.length() == 0) {
							name.setError(getString(R.string.manage_empty_name));
							return;
						}
						if (item == null)
							db.createType(text, color[0], db.getNextTypePosNumber(type), type);
						else
							db.editTypeValues(item.id, text, color[0], type);
						dialog.dismiss();
						loadTypes();
					}
				});
			}
		});
		dialog.show();
	}

	private void showDeleteDialog(final TransactionType item) {
		String[] choices = {getString(R.string.manage_move_entries),
				getString(R.string.manage_delete_entries)};
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.delete) + ": " + item.name)
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which 0 is the move-entries choice; any other choice deletes the entries
						// together with the category.
						if (which == 0) {
							showMoveDialog(item);
						} else {
							// Budgets belong to expense categories only; income ids would hit them.
							if (type == 0)
								db.deleteBudgetsForType(item.id);
							// The list is reloaded after the database delete so the removed row
							// disappears.
							db.deleteTypeTransactionThenDeleteType(item.id, type);
							loadTypes();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/** Moves the transactions (and, for expenses, the budgets) of item to a chosen category, then deletes item. */
	private void showMoveDialog(final TransactionType item) {
		// The target list excludes the category being deleted and is read fully, with its cursor
		// closed, before the dialog opens. If it is empty, the dialog offers no targets, only
		// cancel.
		final List<TransactionType> others = readTypes(db.getTypesExcept(item.id, type));
		new AlertDialog.Builder(this)
				.setTitle(R.string.manage_move_to)
				.setAdapter(createAdapter(others), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which indexes others, because the dialog adapter is built over that same
						// list.
						long newId = others.get(which).id;
						// Budgets are moved only for expenses, as in the delete path.
						if (type == 0)
							db.updateBudgetsforType(item.id, newId);
						db.updateTypeTransactionThenDeleteType(item.id, newId, type);
						loadTypes();
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	private void showSortDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.manage_sort)
				.setSingleChoiceItems(R.array.manage_sort_orders, sortOrder, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortOrder = which;
						loadTypes();
						dialog.dismiss();
					}
				})
				.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Ids 1, 2 and 17 are the cases handled in onOptionsItemSelected.
		MenuItem add = menu.add(0, 1, 0, R.string.manage_add_category);
		MenuItemCompat.setShowAsAction(add, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 2, 0, R.string.manage_sort).setIcon(R.drawable.ic_reorder_white_24dp);
		menu.add(0, 17, 0, R.string.exit_app).setIcon(R.drawable.ic_cancel_white_24dp);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up button returns the same result as back, so the caller reloads in both
				// cases.
				setResult(RESULT_OK);
				finish();
				return true;
			case 1:
				showEditDialog(null);
				return true;
			case 2:
				showSortDialog();
				return true;
			case 17:
				// 999 asks the calling activity to close as well.
				setResult(999);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// The result is set before super.onBackPressed, which finishes the activity.
		setResult(RESULT_OK);
		super.onBackPressed();
	}
}
