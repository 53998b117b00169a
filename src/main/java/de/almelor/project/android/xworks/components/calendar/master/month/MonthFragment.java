/*
 * Shows a scrolling month grid under a row of weekday names, loading more data as the list nears
 * either end. When the recycler reports that the user is near the top or bottom, the pagination
 * callbacks show the progress bar and ask the host for -3 or 3 display days. The host then calls
 * updateModel. For forward updates this clears the recycler's loading flag and hides the bar, and
 * in every case it starts a LoadMonthTask on the serial executor. The task builds the grid off the
 * main thread, hands the days to the adapter, stores the grid start and today's index, and on the
 * first completed load scrolls to that date.
 */
package de.almelor.project.android.xworks.components.calendar.master.month;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.melrolix.directbox.R;

import app.calendar.BaseCalendarFragment;

import de.almelor.project.android.xworks.components.calendar.XwCalendarModel;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MonthFragment extends BaseCalendarFragment
    implements XwCalendarMonthRecyclerView.PaginationDelegate, MonthAdapter.DayListener
{

    public ProgressBar progressBar;
    public XwCalendarMonthRecyclerView recyclerView;
    public MonthAdapter adapter;
    /**
     * Stays false until a grid has been applied; nothing in this class sets it back to false.
     */
    public boolean loading;

    public MonthFragment()
    {

    }

    /**
     * Only the tablet flag is passed; unlike the week page, no target-day argument is set.
     */
    public static MonthFragment newInstance( boolean showToolbar )
    {
        MonthFragment fragment = new MonthFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean( BaseCalendarFragment.IS_TABLET_ARG, showToolbar );

        fragment.setArguments( bundle );

        return fragment;
    }

    @Override
    public void onPositionChanged( int position )
    {
    }

    @Override
    public void onNeedPreviousMonth( XwCalendarMonthRecyclerView recycler )
    {
        onCalendarReady();

        this.calendarHost.setDisplayDays( -3 );
    }

    @Override
    public void onNeedNextMonth( XwCalendarMonthRecyclerView recycler )
    {
        onCalendarReady();

        this.calendarHost.setDisplayDays( 3 );
    }

    @Override
    public void onDayChanged( XwCalendarModel.Day day )
    {
        String[] months = context.getResources().getStringArray( R.array.listMonths );

        setActionBarTitle( String.format( Locale.getDefault(), "%s %d",
            months[ day.getMonth() ], day.getYear() ) );
    }

    @Override
    public void onDayClick(
        View sender,
        XwCalendarModel.Day day,
        int position )
    {
        // Selects the day, passing -1 for each of the three remaining arguments.
        selectDay( day, -1, -1, -1 );
    }

    @Override
    public void onEventDayClick(
        View sender,
        XwCalendarModel.Day day,
        int position )
    {
        // Taps on a day's events go to the host together with the cell's adapter position and
        // view.
        this.calendarHost.onDayClicked( day, position, sender );
    }

    /**
     * Passed to the day cells, which use the lighter event tint in the tablet layout.
     */
    @Override
    public boolean useBrandColors()
    {
        return this.tablet;
    }

    @Override
    public List getDayEvents(
        View sender,
        XwCalendarModel.Day day,
        int position )
    {
        return day.getEvents();
    }

    @Override
    public long getPageId()
    {
        return 9223372036854775802L;
    }

    @Override
    public void onCalendarReady()
    {
        // In this class this only shows the progress bar, which is why the pagination callbacks
        // call it.
        this.progressBar.setVisibility( View.VISIBLE );
    }

    public void hideLoading()
    {
        // INVISIBLE keeps the bar's space in the layout, so hiding it does not shift the grid.
        this.progressBar.setVisibility( View.INVISIBLE );
    }

    /**
     * Every position takes one of the 7 spans, so each grid row holds exactly seven days.
     */
    public final XwCalendarMonthLayoutManager.SpanSizeProvider spanSizeProvider =
        position -> 1;

    public final XwCalendarMonthLayoutManager createLayoutManager()
    {
        return new XwCalendarMonthLayoutManager(
            this.context,
            this.spanSizeProvider
        );
    }

    @Override
    public void onConfigurationChanged( final Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );

        // A configuration change can arrive before the recycler or its layout manager exist; in
        // that case there is nothing to lay out again.
        if( this.recyclerView == null || this.recyclerView.getLayoutManager() == null )
            return;

        ( (XwCalendarMonthLayoutManager) this.recyclerView.getLayoutManager() ).refresh();
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container,
                                  @Nullable Bundle savedInstanceState )
    {
        View root = inflater.inflate( R.layout.fragment_calendar_month,
            null );

        // Both views are looked up once here; onViewCreated and the later callbacks use them
        // without checking for null.
        this.progressBar = root.findViewById( R.id.progress_bar );
        this.recyclerView = root.findViewById( R.id.recycler_view );

        return root;
    }

    @Override
    public void onViewCreated( View view, @Nullable Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );

        // The adapter must exist before the decoration, which takes it as its item source, and
        // before setAdapter.
        this.adapter = new MonthAdapter( this.context, this );

        // Setting the delegate also attaches the recycler's pagination scroll listener.
        this.recyclerView.setPaginationDelegate( this );
        // Two pixels of spacing on every side of each cell.
        this.recyclerView.addItemDecoration( new XwCalendarMonthLayoutManager.DividerDecoration(
            this.context, this.adapter, 2, 2, 2, 2 ) );
        this.recyclerView.setHasFixedSize( true );
        this.recyclerView.setLayoutManager( createLayoutManager() );
        this.recyclerView.setAdapter( this.adapter );

        // A second listener, next to the pagination one, that hides the host's floating button
        // while scrolling down and shows it while scrolling up; a dy of 0 leaves it unchanged.
        this.recyclerView.addOnScrollListener( new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(
                RecyclerView recyclerView,
                int newState )
            {
                super.onScrollStateChanged( recyclerView, newState );
            }

            @Override
            public void onScrolled(
                RecyclerView recyclerView,
                int dx,
                int dy )
            {
                super.onScrolled( recyclerView, dx, dy );

                if( dy > 0 )
                    calendarHost.setFabShown( false );

                else if( dy < 0 )
                    calendarHost.setFabShown( true );
            }
        } );

        // Header row of weekday names, each taking 1/7 of the width to match the seven grid spans.
        LinearLayout weekDays = new LinearLayout( this.context );
        weekDays.setOrientation( LinearLayout.HORIZONTAL );
        weekDays.setWeightSum( 1.0f );

        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f / 7 );

        int padding = (int) this.context.getResources().getDimension( R.dimen.defaultElementSpacing );

        String[] arr = this.context.getResources().getStringArray( R.array.listWeekDays );

        for( String day : arr )
        {
            final TextView dayView = new TextView( this.context );
            dayView.setTextAppearance( R.style.XwTheme_Title );
            dayView.setTextColor( this.context.getResources().getColor( R.color.colorPrimaryContrast,
                this.context.getTheme() ) );
            dayView.setGravity( Gravity.CENTER );
            dayView.setPadding( padding, padding, padding, padding );
            // Each listWeekDays entry must have at least two characters, or substring throws.
            dayView.setText( day.substring( 0, 2 ) );

            weekDays.addView( dayView, params );
        }

        showContent( weekDays );

        // Runs last, after the adapter and recycler are wired up, because the model updates that
        // follow use both.
        refreshCalendar();
    }

    @Override
    public void updateModel(
        List daysCollection,
        XwCalendarModel model,
        boolean forward,
        Calendar current,
        String eventIdentifier )
    {
        super.updateModel( daysCollection, model, forward, current, eventIdentifier );

        if( !isAdded() )
            return;

        if( forward )
        {
            this.recyclerView.resetLoading();
            hideLoading();
        }

        // SERIAL_EXECUTOR runs the tasks one after another, so grids are applied in the order the
        // updates arrive; targetDay is the base class field.
        new LoadMonthTask( this, daysCollection, model, forward, targetDay )
            .executeOnExecutor( AsyncTask.SERIAL_EXECUTOR );
    }

    @Override
    public void onNoData()
    {
        if( !isAdded() )
            return;

        this.adapter.scrollToDate(
            this.calendar,
            this.position,
            this.recyclerView,
            true
        );
    }

    /**
     * Static, and holding the fragment only through a weak reference, so a pending task does not
     * keep the fragment in memory.
     */
    public static class LoadMonthTask extends AsyncTask<Void, Void, XwCalendarModel.MonthGrid>
    {
        public final boolean forward;
        public final List days;
        public final XwCalendarModel model;
        public final XwCalendarModel.Day day;
        public final WeakReference<MonthFragment> fragmentReference;

        public LoadMonthTask(
            final MonthFragment fragment,
            final List days,
            final XwCalendarModel model,
            boolean forward,
            final XwCalendarModel.Day day )
        {
            this.days = days;
            this.model = model;
            this.forward = forward;
            this.day = day;

            this.fragmentReference = new WeakReference<>( fragment );
        }

        @Override
        protected XwCalendarModel.MonthGrid doInBackground( Void... voids )
        {
            // Runs off the main thread; the id passed is the same as this fragment's page id.
            return model.buildGrid( this.days, this.day, 9223372036854775802L );
        }

        @Override
        protected void onPostExecute( final XwCalendarModel.MonthGrid grid )
        {
            super.onPostExecute( grid );

            final MonthFragment fragment = this.fragmentReference.get();

            // The fragment may have been collected, or its view destroyed, while the grid was
            // being built; either way the result is dropped.
            if( fragment == null || fragment.getView() == null )
                return;

            fragment.adapter.setDays(
                grid.getDays(),
                model,
                forward
            );

            // Stored so that onNoData can later scroll back to the same place.
            fragment.calendar = grid.getStart();
            fragment.position = grid.getTodayIndex();

            // Only the first completed load scrolls to the current date
            if( !fragment.loading )
            {
                fragment.loading = true;

                fragment.adapter.scrollToDate(
                    fragment.calendar,
                    fragment.position,
                    fragment.recyclerView,
                    false
                );
            }
        }
    }
}
