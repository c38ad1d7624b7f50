package com.renletro.utils.concurrent;

import java.util.concurrent.Callable;

/**
 * A unit of work that can be handed to an executor either as a Runnable or as a Callable giving its result.
 */
public interface Task<T> extends Callable<T>, Runnable {

}
