package com.baidu.down.task;

/**
 * Thrown once a redirected request has replaced the old one: the retry loop sends it again without
 * counting a retry.
 */
class RedirectRetryException extends Exception {
}
