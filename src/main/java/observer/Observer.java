package observer;

import com.evledor.mobile.android.pref.mgr.SourceType;

import java.util.ArrayList;

/**
 * Receives the keys that a Subject reports as changed.
 */
public interface Observer {

    void setSubject(Subject subject, SourceType sourceType);

    void update(SourceType sourceType, ArrayList<String> dataKeys);

    String getName();
}
