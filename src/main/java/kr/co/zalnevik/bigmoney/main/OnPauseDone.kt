/*
 * An empty callback; invoking it has no effect.
 */
package kr.co.zalnevik.bigmoney.main

val OnPauseDone: () -> Unit = {
}
