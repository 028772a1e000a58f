/*
 * Writes comment log lines through Logger.info at Android's info level.
 */
package cb

import core.Logger

object CommentsLogger {
    fun log(tag: String, msg: String) = Logger.info(tag, msg)
}
