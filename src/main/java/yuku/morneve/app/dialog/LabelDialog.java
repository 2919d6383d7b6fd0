/*
 * Dialog for tagging one date's entry with labels kept in LabelDb. The int array from
 * getLabelDialog is turned into an article-number key. LabelAdapter loads that key's items, each
 * with a checked flag, and shows them as checkable rows followed by one add-label row. A tap on a
 * label row toggles its tag, a tap on the last row opens a text prompt that adds a label, and a
 * long press on a label row offers to remove it. After each database change the adapter reloads,
 * and the host found as OnLabelsModify is notified if one exists.
 */
package yuku.morneve.app.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import yuku.morneve.app.R;
import yuku.morneve.app.dialog.base.BaseDialog;
import yuku.morneve.app.storage.LabelDb;

public class LabelDialog extends BaseDialog {
	LabelAdapter labelAdapter;
	LayoutInflater inflater;
	OnLabelsModify onLabelsModifyListener;

	String articleNum;

	public static LabelDialog getLabelDialog(final int[] displayedDate) {
		LabelDialog dialog = new LabelDialog();
		Bundle args = new Bundle();
		args.putIntArray("date", displayedDate);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Pads the first two elements to two digits and appends the third as-is, e.g. {3, 7, 5} gives
	 * "03075". The array needs at least three elements.
	 */
	private String dateToArticleNumber(int[] date) {
		StringBuilder articleNum = new StringBuilder();
		articleNum.append(date[0] < 10 ? "0" + date[0] : "" + date[0])
			.append(date[1] < 10 ? "0" + date[1] : "" + date[1])
			.append(date[2]);
		return articleNum.toString();
	}

	@Override public void onAttach(final Activity activity) {
		super.onAttach(activity);

		// May leave the listener null, so every notification below checks it first.
		onLabelsModifyListener = findParent(OnLabelsModify.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// Must be set before load, which queries LabelDb by this key.
		articleNum = dateToArticleNumber(getArguments().getIntArray("date"));

		getDialog().setTitle(R.string.label_dialog_title);

		View view = inflater.inflate(R.layout.dialog_label, container, false);

		ListView v = view.findViewById(R.id.list);
		labelAdapter = new LabelAdapter();
		// Loaded before setAdapter, because getCount reads labels.size() and labels is null until
		// load runs.
		labelAdapter.load();
		v.setAdapter(labelAdapter);
		v.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Type 1 is only the last row, the add-label row.
				if (labelAdapter.getItemViewType(position) == 1) {
					final View dialogLabel = inflater.inflate(R.layout.dialog_add_label, null);

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setView(dialogLabel)
						.setTitle("Add Label")
						.setNegativeButton("Cancel", null)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override public void onClick(final DialogInterface dialog, final int which) {
								// The entered text goes to addLabel unchanged, even when empty.
								EditText label = dialogLabel.findViewById(R.id.txtLabel);
								LabelDb db = LabelDb.getInstance();
								db.addLabel(articleNum, label.getText().toString());
								labelAdapter.load();
								if (onLabelsModifyListener != null) onLabelsModifyListener.onLabelsModify();
							}
						});

					builder.show();
				} else if (labelAdapter.getItemViewType(position) == 0) {
					LabelDb db = LabelDb.getInstance();
					// A checked row is untagged by looking up the label's id from its text, and an
					// unchecked row is tagged by name.
					if (labelAdapter.labels.get(position).checked) {
						db.removeTag(articleNum, db.getLabelId(labelAdapter.labels.get(position).label));
					} else {
						db.addLabel(articleNum, labelAdapter.labels.get(position).label);
					}
					labelAdapter.load();
					if (onLabelsModifyListener != null) onLabelsModifyListener.onLabelsModify();
				}
			}
		});

		v.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Every label row offers removal. The add row returns false, leaving the long press
				// unhandled.
				if (position < labelAdapter.labels.size()) {
					final String currentLabel = labelAdapter.labels.get(position).label;
					Log.d("TAG", "long clicked");
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
						.setMessage("Remove label?")
						.setNegativeButton("Cancel", null)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override public void onClick(final DialogInterface dialog, final int which) {
								LabelDb db = LabelDb.getInstance();
								// removeLabel takes no article number, so this removal is not tied
								// to the current date.
								db.removeLabel(currentLabel);
								labelAdapter.load();
								if (onLabelsModifyListener != null) onLabelsModifyListener.onLabelsModify();
							}
						});
					builder.show();
					return true;
				} else return false;

			}
		});

		return view;
	}

	public interface OnLabelsModify {
		void onLabelsModify();
	}

	public static class Item {
		public String label;
		public long _id;
		public boolean checked;
	}

	/**
	 * Positions 0 to labels.size()-1 map to labels, and position labels.size() is the add row.
	 * getItem and getItemId return null and 0, so the click handlers read labels directly.
	 */
	class LabelAdapter extends BaseAdapter {
		List<Item> labels;

		void load() {
			LabelDb db = LabelDb.getInstance();
			labels = db.getItems(articleNum);
			notifyDataSetChanged();
		}

		@Override public int getViewTypeCount() {
			return 2;
		}

		@Override public int getItemViewType(final int position) {
			// With 3 labels, getCount is 4, so position 3 is type 1.
			return position == getCount() - 1? 1: 0;
		}

		@Override
		public int getCount() {
			return labels.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override public View getView(final int position, final View convertView, final ViewGroup parent) {
			View rowView;
			if (getItemViewType(position) == 1) {
				// Reusing convertView directly works because, with two view types declared,
				// ListView only passes back recycled rows of the same type.
				if (convertView != null) rowView = convertView;
				else rowView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
				((TextView) rowView).setText(R.string.label_new_label);
			} else {
				if (convertView == null) {
					rowView = inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
				} else {
					rowView = convertView;
				}
				CheckedTextView txtView = rowView.findViewById(android.R.id.text1);
				txtView.setText(labels.get(position).label);
				txtView.setChecked(labels.get(position).checked);
			}

			return rowView;
		}
	}
}
