/*
 * Lets this package call the main-thread checks under the name Trace.
 */
package v7

typealias Trace = util.ThreadAssert
