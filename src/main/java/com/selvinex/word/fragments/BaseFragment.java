/*
 * Base of the app's pages. onAttach keeps the Context, and onCreateView inflates the subclass
 * layout. onViewCreated builds the Api before handing the view to viewCreated, so mContext and
 * mApi are set whenever viewCreated runs.
 */
package com.selvinex.word.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.selvinex.word.net.Api;

/**
 * Java, so that Kotlin pages may override viewCreated with either a nullable or a non-null view.
 */
public abstract class BaseFragment extends Fragment {

    protected Context mContext;

    protected Api mApi;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Passes false because the FragmentManager adds the returned view to the container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilt each time the view is created, for example again when the page returns from the
        // back stack.
        mApi = onApiCreate();
        viewCreated(view, savedInstanceState);
    }

    protected abstract int getLayoutId();

    protected abstract Api onApiCreate();

    protected abstract void viewCreated(View view, Bundle savedInstanceState);
}
