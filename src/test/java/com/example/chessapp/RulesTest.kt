/*
 * These tests check the chess engine's rules: castling, en passant, promotion, mate, stalemate,
 * repetition, the fifty-move rule and insufficient material. Small helpers turn piece lists like
 * "Ke1" and moves like "e2e4" into Boards and Moves, and played folds moves over the initial board
 * so the whole history can be passed to status.
 */
package com.example.chessapp

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    /**
     * Maps letters to types by ordinal, so the mapping relies on PieceType's entries being
     * declared in the order P, N, B, R, Q, K.
     */
    private val types = PieceType.entries.associateBy { "PNBRQK"[it.ordinal] }

    /**
     * Maps a square name to rank*8+file: "e4" gives 3*8+4 = 28, a1 is 0 and h8 is 63.
     */
    private fun sq(name: String) = (name[1] - '1') * 8 + (name[0] - 'a')

    /** Pieces as "Ke1" for White, "ke8" for Black. */
    private fun pos(vararg pieces: String, toMove: PieceColor = PieceColor.WHITE, rooks: Set<Int> = emptySet()) = Board(
        MutableList<Piece?>(64) { null }.apply {
            // An upper-case letter means White and a lower-case letter Black; the type comes from
            // the upper-cased letter.
            for (p in pieces) this[sq(p.drop(1))] = Piece(types.getValue(p[0].uppercaseChar()), if (p[0].isUpperCase()) PieceColor.WHITE else PieceColor.BLACK)
        },
        toMove, rooks
    )

    /**
     * A fifth character picks the promotion piece. It must be upper case, because types has only
     * upper-case keys and any other letter yields null.
     */
    private fun move(m: String) = Move(sq(m.take(2)), sq(m.substring(2, 4)), m.getOrNull(4)?.let { types[it] })

    /**
     * runningFold keeps the start board, so n moves give n+1 boards, which is the history that
     * repetition needs.
     */
    private fun played(vararg moves: String) = moves.runningFold(Board.initial()) { b, m -> ChessEngine.makeMove(b, move(m)) }

    private fun status(history: List<Board>) = ChessEngine.status(history.last(), history)

    @Test fun specialMoves() {
        val castling = pos("Ke1", "Ra1", "Rh1", "ke8", "rf8", rooks = setOf(0, 7))
        // Rights exist on a1 and h1, but the black rook on f8 covers f1, so only the c-file castle
        // is legal; the map just counts the moves found.
        assertEquals(listOf("c1"), ChessEngine.legalMovesFrom(castling, sq("e1")).filter { it.to % 8 in setOf(2, 6) }.map { "c1" })
        val castled = ChessEngine.makeMove(castling, move("e1c1"))
        // After castling long, the rook stands on d1 and both white rights are gone.
        assertEquals(Piece(PieceType.ROOK, PieceColor.WHITE) to emptySet<Int>(), castled[sq("d1")] to castled.castlingRooks)

        val enPassant = played("e2e4", "a7a6", "e4e5", "d7d5").last()
        // Capturing onto d6 en passant must also empty d5.
        assertNull(ChessEngine.makeMove(enPassant, ChessEngine.legalMovesFrom(enPassant, sq("e5")).single { it.to == sq("d6") })[sq("d5")])

        val promotion = pos("Ke1", "Pa7", "kh8")
        // The a7 pawn can only advance to a8, once for each of four promotion pieces.
        assertEquals(4, ChessEngine.legalMovesFrom(promotion, sq("a7")).size)
        assertEquals(Piece(PieceType.KNIGHT, PieceColor.WHITE), ChessEngine.makeMove(promotion, move("a7a8N"))[sq("a8")])
    }

    @Test fun gameEndings() {
        assertEquals(GameStatus.CHECKMATE, status(played("f2f3", "e7e5", "g2g4", "d8h4")))
        assertEquals(GameStatus.STALEMATE, ChessEngine.status(pos("kh8", "Qg6", "Kf7", toMove = PieceColor.BLACK)))
        val knights = arrayOf("g1f3", "g8f6", "f3g1", "f6g8")
        assertEquals(GameStatus.ONGOING, status(played(*knights)))
        // Two shuffles bring back the start position three times (boards 0, 4 and 8); one shuffle
        // gives only two, so that game is still ongoing.
        assertEquals(GameStatus.DRAW_REPETITION, status(played(*knights, *knights)))
        val quiet = pos("Ke1", "Ra1", "ke8")
        // A quiet rook move raises the clock from 99 to 100 and ends the game; from 98 it reaches
        // only 99.
        assertEquals(GameStatus.DRAW_50_MOVES, ChessEngine.status(ChessEngine.makeMove(quiet.copy(halfMoveClock = 99), move("a1a2"))))
        assertEquals(GameStatus.ONGOING, ChessEngine.status(ChessEngine.makeMove(quiet.copy(halfMoveClock = 98), move("a1a2"))))
        // c1 and f8 are both dark squares, so these bishops cannot mate; in the loop below c1 and
        // c8 differ in colour, so play goes on.
        for (draw in listOf(arrayOf("Ke1", "ke8"), arrayOf("Ke1", "Nb1", "ke8"), arrayOf("Ke1", "Bc1", "ke8", "bf8"))) {
            assertEquals(GameStatus.DRAW_MATERIAL, ChessEngine.status(pos(*draw)))
        }
        for (play in listOf(arrayOf("Ke1", "Bc1", "ke8", "bc8"), arrayOf("Ke1", "Nb1", "ke8", "nb8"), arrayOf("Ke1", "Pa2", "ke8"))) {
            assertEquals(GameStatus.ONGOING, ChessEngine.status(pos(*play)))
        }
    }
}
