package teltetro.yemoney.net.util;

/** Receives the reply of an ApiTask, told apart by the tag that the task was given. */
public interface ApiCallback {
    void onResponse(String output, String whatoutput, String... params);
}
