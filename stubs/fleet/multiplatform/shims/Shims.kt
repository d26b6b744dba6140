// Stand-in for the host's multiplatform shims (fleet.multiplatform.shims): the JVM's atomics.
package fleet.multiplatform.shims

typealias AtomicRef<T> = java.util.concurrent.atomic.AtomicReference<T>
