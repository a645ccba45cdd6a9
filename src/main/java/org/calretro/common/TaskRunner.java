/*
 * Runs TaskCallback work on an AsyncTask and shows the activity's progress indicator while it
 * runs. On the UI thread, onPreExecute calls onTaskStart and then showProgress. doWork then runs
 * on a background thread, and onPostExecute hides the progress and calls onTaskEnd. Callbacks
 * override only the steps they need, because each default does nothing.
 */
package org.calretro.common;

import android.os.AsyncTask;

public class TaskRunner {

    private BaseActivity activity;

    public TaskRunner(BaseActivity activity) {
        this.activity = activity;
    }

    public void runTask(final TaskCallback task) {
        // Passes no parameters to execute; as with any AsyncTask, this must be called on the main
        // thread.
        new TaskWorker(task).execute();
    }

    public static abstract class TaskCallback {

        public void onTaskStart() {
            // called before task work is done
        }

        public void doWork() {
            // do background work
        }

        public void onTaskEnd() {
            // called after task work is done
        }
    }

    private class TaskWorker extends AsyncTask<Object, Void, Long> {

        private TaskCallback callback;
        private LoadingDialog dialog;

        public TaskWorker(TaskCallback callback) {
            this.callback = callback;
        }

        protected Long runInBackground(Object... params) {
            if (params.length > 0) {
                dialog = (LoadingDialog) params[0];
            }
            callback.doWork();
            // The result is constant and finishTask ignores it.
            return 0L;
        }

        protected void finishTask(Long result) {
            activity.hideProgress();
            try {
                dialog.dismiss();
                dialog = null;
            } catch (Exception e) {
                // (ignore)
            }
            callback.onTaskEnd();
        }


        @Override
        protected void onPreExecute() {
            callback.onTaskStart();
            activity.showProgress();
        }

        @Override
        protected Long doInBackground(Object... params) {
            return runInBackground(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            finishTask(result);
        }

    }

}
