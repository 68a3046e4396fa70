/*
 * Function object returning a review turn's id, for use wherever a key selector is expected.
 */
package com.echo.contact.ui

import com.echo.contact.data.dto.ReviewTurn

internal object ReviewTurnIdSelector : (ReviewTurn) -> Any? {
    override fun invoke(turn: ReviewTurn): Any = turn.id
}
