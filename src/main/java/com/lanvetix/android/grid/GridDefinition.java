/*
 * Holds one grid entry's id, title and thumbnail resource ids, with an optional package and
 * activity name for what the entry opens.
 */
package com.lanvetix.android.grid;

public class GridDefinition {

    private int id;

    private int titleResId;
    private int thumbnailResId;
    private String packageName;
    private String activityName;
    
    /**
     * With this constructor the package and activity names stay null.
     */
    public GridDefinition(int id, int titleResId, int thumbnailResId) {
        this.id = id;
        this.titleResId = titleResId;
        this.thumbnailResId = thumbnailResId;
    }

    public GridDefinition(int id, int titleResId, int thumbnailResId,String pkg,String activity) {
        this.id = id;
        this.titleResId = titleResId;
        this.thumbnailResId = thumbnailResId;
        this.packageName = pkg;
        this.activityName = activity;

        // The activity must be non-null here; an empty one becomes the package's MainActivity,
        // e.g. package com.x.app gives com.x.app.MainActivity.
        if(activityName.isEmpty()) {
            activityName = packageName + ".MainActivity";
        }
    }

    public String getActivityName() {
        return activityName;
    }

    public int getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getThumbnailResId() {
        return thumbnailResId;
    }

    public int getTitleResId() {
        return titleResId;
    }
}
