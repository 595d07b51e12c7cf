/*
 * Shows a full-screen, swipeable tutorial of STEPS_NUMBER pages, each built by StepFragment from
 * its page index. A page-change listener moves the selected image among four indicator views and
 * shows the OK button only on the last page. OK opens FillPhoneInformationActivity.
 */
package com.pririnor.slangger.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.pririnor.slangger.R;
import com.pririnor.slangger.activities.base.SlanggerFullScreenActivity;
import com.pririnor.slangger.fonts.Lato;
import com.pririnor.slangger.fragments.StepFragment;

/**
 * This is the tutorial activity.
 */
public class TutorialActivity extends SlanggerFullScreenActivity
{
	/** The number of steps */
	private static final int	STEPS_NUMBER	= 4;

	/** View pager adapter for the all the tutorials steps */
	public class StepsPageAdapter extends FragmentPagerAdapter
	{
		/**
		 * Pages are created on demand by FragmentPagerAdapter through the given manager.
		 */
		public StepsPageAdapter(final FragmentManager pFM)
		{
			super(pFM);
		}

		@Override
		public Fragment getItem(final int pPosition)
		{
			// Positions run from 0 to STEPS_NUMBER - 1, so StepFragment receives 0 to 3.
			return StepFragment.newInstance(pPosition);
		}

		@Override
		public int getCount()
		{
			// Must stay at 4 to match the four indicator views and the cases in onPageSelected.
			return STEPS_NUMBER;
		}
	}

	/**
	 * The view pager widget, which handles animation and allows swiping
	 * horizontally to access the different tutorial steps.
	 */
	private ViewPager			mViewPager;

	/* Indicator screen */
	private ImageView			mImageViewIndicatorSection1, mImageViewIndicatorSection2, mImageViewIndicatorSection3, mImageViewIndicatorSection4;
	private Button				mButtonOK;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		this.getMenuInflater().inflate(R.menu.menu_tutorial, pMenu);
		// Returning true lets the inflated menu be shown.
		return true;
	}

	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.activity_tutorial;
	}

	@Override
	protected void loadUIElements()
	{
		this.mViewPager = (ViewPager) this.findViewById(R.id.pager);
		this.mViewPager
				.setAdapter(new StepsPageAdapter(this.getSupportFragmentManager()));

		this.mImageViewIndicatorSection1 = (ImageView) this
				.findViewById(R.id.imageViewSectionIndicator1);
		this.mImageViewIndicatorSection2 = (ImageView) this
				.findViewById(R.id.imageViewSectionIndicator2);
		this.mImageViewIndicatorSection3 = (ImageView) this
				.findViewById(R.id.imageViewSectionIndicator3);
		this.mImageViewIndicatorSection4 = (ImageView) this
				.findViewById(R.id.imageViewSectionIndicator4);

		this.mButtonOK = (Button) this.findViewById(R.id.buttonOK);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void setEvents()
	{
		// setOnPageChangeListener is deprecated, hence the warning suppression. Before any page
		// change, the button and indicator states come from the layout, because this listener runs
		// only when a page is selected.
		this.mViewPager.setOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(final int pPosition,
					final float pPositionOffset,
					final int pPositionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(final int pPosition)
			{
				// All four indicators are reset to unselected first, so only the current page's
				// indicator ends up selected.
				TutorialActivity.this.mImageViewIndicatorSection1
						.setImageDrawable(TutorialActivity.this.getResources()
								.getDrawable(R.drawable.step_unselected));

				TutorialActivity.this.mImageViewIndicatorSection2
						.setImageDrawable(TutorialActivity.this.getResources()
								.getDrawable(R.drawable.step_unselected));

				TutorialActivity.this.mImageViewIndicatorSection3
						.setImageDrawable(TutorialActivity.this.getResources()
								.getDrawable(R.drawable.step_unselected));

				TutorialActivity.this.mImageViewIndicatorSection4
						.setImageDrawable(TutorialActivity.this.getResources()
								.getDrawable(R.drawable.step_unselected));

				// For example, swiping to position 3 selects indicator 4 and shows OK. Positions 0
				// to 2 select their own indicator and hide OK again.
				switch (pPosition)
				{
				case 0:
					TutorialActivity.this.mImageViewIndicatorSection1
							.setImageDrawable(TutorialActivity.this
									.getResources().getDrawable(
											R.drawable.step_selected));

					TutorialActivity.this.mButtonOK.setVisibility(View.INVISIBLE);

					break;
				case 1:
					TutorialActivity.this.mImageViewIndicatorSection2
							.setImageDrawable(TutorialActivity.this
									.getResources().getDrawable(
											R.drawable.step_selected));

					TutorialActivity.this.mButtonOK.setVisibility(View.INVISIBLE);

					break;
				case 2:
					TutorialActivity.this.mImageViewIndicatorSection3
							.setImageDrawable(TutorialActivity.this
									.getResources().getDrawable(
											R.drawable.step_selected));

					TutorialActivity.this.mButtonOK.setVisibility(View.INVISIBLE);

					break;
				case 3:
					TutorialActivity.this.mImageViewIndicatorSection4
							.setImageDrawable(TutorialActivity.this
									.getResources().getDrawable(
											R.drawable.step_selected));

					TutorialActivity.this.mButtonOK.setVisibility(View.VISIBLE);

					break;

				// No other position occurs while getCount returns 4.
				default:
					break;
				}
			}

			@Override
			public void onPageScrollStateChanged(final int pState)
			{
			}
		});

		this.mButtonOK.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(final View pV)
			{
				// The tutorial is not finished here, so Back from the next screen returns to it.
				final Intent intent = new Intent(TutorialActivity.this,
						FillPhoneInformationActivity.class);

				TutorialActivity.this.startActivity(intent);
			}
		});
	}

	@Override
	protected void setFonts()
	{
		// Only the OK button's typeface is set here.
		this.mButtonOK.setTypeface(Lato.getBlack(this));
	}
}
