/*
 * Runs one notice sync per job run and reports the job finished, without rescheduling, when the
 * sync's callback fires.
 */
package in.bravaro.visionlibrary;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class LibraryNoticeJob extends JobService {
    @Override public boolean onStartJob(JobParameters params){
        LibraryAppServices.sync(this,() -> jobFinished(params,false));
        return true;
    }

    @Override public boolean onStopJob(JobParameters params){return true;}
}
