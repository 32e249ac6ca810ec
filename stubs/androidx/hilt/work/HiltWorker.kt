// Stand-in for androidx.hilt:hilt-work's @HiltWorker, which no registry here serves. It only marks
// the worker; the app creates it through its own @AssistedFactory and WorkerFactory.
package androidx.hilt.work

@Target(AnnotationTarget.CLASS)
annotation class HiltWorker
