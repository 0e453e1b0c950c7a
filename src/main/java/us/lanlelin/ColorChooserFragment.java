/*
 * Shows a dialog with a grid of round colour swatches and reports the tapped swatch's index and
 * colour to a listener. showChooser stores the listener and theme, puts the preselected index into
 * the arguments, and shows the fragment. onCreateDialog then loads the colour array, tags each
 * grid cell with its index and draws its background. onClick reads the tag back to look up the
 * colour. The colour array and the grid layout line up by index, so the grid must not have more
 * cells than the array has colours.
 */
package us.lanlelin;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import us.renmeto.appbackup.R;

public final class ColorChooserFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * Set only by showChooser; onClick calls it with no null check, which the dismiss in onCreate
	 * relies on.
	 */
	private ColorSelectedListener listener;
	/**
	 * Filled in onCreateDialog, so it is empty until the dialog has been built.
	 */
	private int[] colors;
	private com.afollestad.materialdialogs.Theme theme;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only showChooser sets the listener, so a chooser that the system rebuilds with its screen
		// has none, and closes; the user opens it again.
		if (listener == null) {
			dismiss();
		}
	}

	@Override
	public final void onClick(View view) {
		// Only the grid cells tagged in onCreateDialog carry an Integer tag, and that tag is the
		// index into colors.
		if (view.getTag() != null) {
			Integer i = (Integer) view.getTag();
			listener.onColorSelected(i, colors[i]);
			darken(colors[i]);
			dismiss();
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		// With autoDismiss off, the dialog stays open until onClick calls dismiss after a pick.
		MaterialDialog dialog = new MaterialDialog.Builder(getActivity()).title(R.string.color_chooser).theme(theme).autoDismiss(false)
				.customView(R.layout.dialog_color_chooser1, false).build();

		TypedArray ta = getActivity().getResources().obtainTypedArray(R.array.colors1);
		colors = new int[ta.length()];
		for (int i = 0; i < ta.length(); i++) {
			// An entry that holds no colour reads as 0, which is transparent black.
			colors[i] = ta.getColor(i, 0);
		}
		// A TypedArray must be recycled once read, and colors keeps copies of the values.
		ta.recycle();

		GridLayout grid = (GridLayout) dialog.getCustomView().findViewById(R.id.grid);
		// The default of -1 matches no cell, so no check mark shows.
		int preselect = getArguments().getInt("preselect", -1);
		for (int i = 0; i < grid.getChildCount(); i++) {
			FrameLayout child = (FrameLayout) grid.getChildAt(i);
			child.setTag(i);
			child.setOnClickListener(this);
			// The first child of each cell is its check mark, shown only on the preselected cell.
			child.getChildAt(0).setVisibility(preselect == i ? View.VISIBLE : View.GONE);
			final int color = colors[i];
			ShapeDrawable drawableNormal = new ShapeDrawable(new OvalShape());
			drawableNormal.getPaint().setColor(color);
			ShapeDrawable drawablePressed = new ShapeDrawable(new OvalShape());
			drawablePressed.getPaint().setColor(darken(color));
			StateListDrawable drawable = new StateListDrawable();
			// A negated state id matches when that state is absent, so this entry covers the
			// unpressed look.
			drawable.addState(new int[] { -android.R.attr.state_pressed }, drawableNormal);
			drawable.addState(new int[] { android.R.attr.state_pressed }, drawablePressed);
			// From Lollipop on, the state list is wrapped in a ripple whose colour is the darker
			// shade when unpressed and the base colour when pressed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				final int[][] states = new int[][] {
						new int[] { -android.R.attr.state_pressed },
						new int[] { android.R.attr.state_pressed }
				};
				final int[] rippleColors = new int[] {
						darken(colors[i]),
						colors[i]
				};
				ColorStateList csl = new ColorStateList(states, rippleColors);
				setViewBackground(child, new RippleDrawable(csl, drawable, null));
			} else {
				setViewBackground(child, drawable);
			}
		}

		return dialog;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private static void setViewBackground(View v, Drawable drawable) {
		// setBackground exists only from API 16, and older releases need the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(drawable);
		} else {
			v.setBackgroundDrawable(drawable);
		}
	}

	/**
	 * Keeps hue and saturation and scales the HSV value by 0.9, so a value of 1.0 becomes 0.9.
	 * HSVToColor without an alpha returns an opaque colour.
	 */
	private static int darken(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.9f; // value component
		return Color.HSVToColor(hsv);
	}

	public interface ColorSelectedListener {
		void onColorSelected(int index, int color);
	}

	/**
	 * Only preselect goes into the arguments, which onCreateDialog reads back. The listener and
	 * theme are held in fields, which a rebuilt chooser lacks.
	 */
	public final void showChooser(AppCompatActivity activity, int preselect,
			ColorSelectedListener listener, com.afollestad.materialdialogs.Theme theme) {
		// The fields are set before show, so onCreate finds the listener when the fragment is
		// first created.
		this.listener = listener;
		this.theme = theme;
		Bundle args = new Bundle();
		args.putInt("preselect", preselect);
		setArguments(args);
		show(activity.getSupportFragmentManager(), "COLOR_SELECTOR");
	}
}
