/*
 * Static helpers that create a continuation from a block, or from a receiver plus one argument,
 * route it through the interceptor and resume it with the unit value to start it. If creating or
 * starting fails, resumeWithException resumes the caller's completion with a failure result and
 * then lets the same throwable propagate. The error therefore reaches both the completion and the
 * direct caller.
 */
package app.coroutine;

import functions.BooleanCallback;

import runtime.Failure;
import runtime.KotlinUnit;
import runtime.Result;

import launcher.CoroutineLauncher;

import functions.Invoker2;

import continuation.Continuation;

import intrinsics.CoroutineIntrinsics;

public abstract class CoroutineStartersKt {
   /**
    * The throw after resuming makes the exception escape on purpose; the catch passes it through
    * rethrow so checked throwables need no throws clause.
    */
   public static final void resumeWithException(Continuation completion, Throwable ex) {
      try {
         Result.ResultCompanion companion = Result.companion;
         completion.resumeWith(Result.of(Failure.create(ex)));
         throw ex;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public static final void startCoroutine(BooleanCallback block, Continuation completion) {
      try {
         Continuation completionWrapper = CoroutineIntrinsics.intercept(CoroutineIntrinsics.create(block, completion));
         KotlinUnit unit = KotlinUnit.INSTANCE;
         Result.ResultCompanion companion = Result.companion;
         CoroutineLauncher.resume$default(completionWrapper, Result.of(unit), null, 2, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   /**
    * Unlike startCoroutine, this forwards onCompletion to the resume call instead of null.
    */
   public static final void startCoroutineWith(Invoker2 receiver, Object param, Continuation completion, BooleanCallback onCompletion) {
      try {
         Continuation completionWrapper = CoroutineIntrinsics.createWithReceiver(receiver, param, completion);
         completionWrapper = CoroutineIntrinsics.intercept(completionWrapper);
         KotlinUnit unit = KotlinUnit.INSTANCE;
         Result.ResultCompanion companion = Result.companion;
         CoroutineLauncher.resume(completionWrapper, Result.of(unit), onCompletion);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }
   }

   /**
    * Bit 4 of mask marks onCompletion as omitted and replaces it with null; marker is not read.
    */
   public static void startCoroutineWith$default(Invoker2 receiver, Object param, Continuation completion, BooleanCallback onCompletion, int mask, Object marker) {
      if ((mask & 4) != 0) {
         onCompletion = null;
      }

      startCoroutineWith(receiver, param, completion, onCompletion);
   }

   /**
    * Starts an already built continuation, adding only interception; failures go to completion,
    * which may be a different object from continuation.
    */
   public static final void resumeSafely(Continuation continuation, Continuation completion) {
      try {
         Continuation completionWrapper = CoroutineIntrinsics.intercept(continuation);
         KotlinUnit unit = KotlinUnit.INSTANCE;
         Result.ResultCompanion companion = Result.companion;
         CoroutineLauncher.resume$default(completionWrapper, Result.of(unit), null, 2, null);
      } catch (Throwable e) {
         resumeWithException(completion, e);
      }

   }

   // Rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Because T is erased the cast checks nothing; the RuntimeException return type lets callers
      // write throw rethrow(x) so the compiler sees the path end.
      throw (T) thrown;
   }
}
