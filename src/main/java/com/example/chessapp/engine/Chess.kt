/*
 * Plays chess by the standard rules on an immutable board. pseudoMoves generates candidate moves,
 * and legalMoves keeps only those that do not leave the mover's king attacked. makeMove returns a
 * fresh board with castling rights, the en passant square and the fifty-move clock updated. status
 * decides whether the game has ended from the current board and the list of earlier boards.
 * ChessAi runs a fixed-depth negamax alpha-beta search over these same functions, scoring leaves
 * by material alone.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.PieceType.BISHOP
import com.example.chessapp.engine.PieceType.KING
import com.example.chessapp.engine.PieceType.KNIGHT
import com.example.chessapp.engine.PieceType.PAWN
import com.example.chessapp.engine.PieceType.QUEEN
import com.example.chessapp.engine.PieceType.ROOK
import kotlin.math.abs

enum class PieceColor {
    WHITE, BLACK;

    val opposite: PieceColor get() = if (this == WHITE) BLACK else WHITE
}

enum class PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }

data class Piece(val type: PieceType, val color: PieceColor)

/** Squares are 0..63: rank * 8 + file, a1 = 0, h8 = 63. */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null)

enum class GameStatus {
    ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, TIMEOUT, RESIGNATION, DRAW_AGREEMENT
}

/**
 * Data-class equality compares every field, and status relies on this to detect repeated
 * positions.
 */
data class Board(
    val squares: List<Piece?>,
    val sideToMove: PieceColor = PieceColor.WHITE,
    /** Home squares of the rooks that may still castle; a king move drops both of its side. */
    val castlingRooks: Set<Int> = setOf(0, 7, 56, 63),
    val enPassant: Int? = null,
    val halfMoveClock: Int = 0,
) {
    operator fun get(square: Int): Piece? = squares[square]

    /**
     * Returns -1 when that king is missing, which isInCheck treats as not in check.
     */
    fun kingSquare(color: PieceColor): Int = squares.indexOf(Piece(KING, color))

    companion object {
        private val BACK_RANK = listOf(ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK)

        // Rank 0 gets white's back rank and rank 1 white's pawns; ranks 6 and 7 mirror this for
        // black. So d1 (square 3) holds the white queen and e1 (square 4) the king.
        fun initial(): Board = Board(List(64) { sq ->
            when (sq / 8) {
                0 -> Piece(BACK_RANK[sq % 8], PieceColor.WHITE)
                1 -> Piece(PAWN, PieceColor.WHITE)
                6 -> Piece(PAWN, PieceColor.BLACK)
                7 -> Piece(BACK_RANK[sq % 8], PieceColor.BLACK)
                else -> null
            }
        })
    }
}

object ChessEngine {
    private val KNIGHT_STEPS = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)
    private val STRAIGHT = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val DIAGONAL = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    private val PROMOTIONS = listOf(QUEEN, ROOK, BISHOP, KNIGHT)

    /**
     * The file is checked separately so that edges do not wrap: h1 (7) plus one file would
     * otherwise land on a2 (8).
     */
    private fun step(square: Int, df: Int, dr: Int): Int? {
        val f = square % 8 + df
        val r = square / 8 + dr
        return if (f in 0..7 && r in 0..7) r * 8 + f else null
    }

    private fun forward(color: PieceColor) = if (color == PieceColor.WHITE) 1 else -1

    fun isAttacked(board: Board, square: Int, by: PieceColor): Boolean {
        fun has(sq: Int?, vararg types: PieceType) = sq != null && board[sq]?.let { it.color == by && it.type in types } == true
        // Looks backwards from the target for enemy pawns. A white pawn attacks from one rank
        // below, so for e4 (28) this checks d3 (19) and f3 (21).
        if (has(step(square, -1, -forward(by)), PAWN) || has(step(square, 1, -forward(by)), PAWN)) return true
        if (KNIGHT_STEPS.any { (f, r) -> has(step(square, f, r), KNIGHT) }) return true
        // An adjacent enemy king counts as an attacker, so a king can never step next to the other
        // king.
        if ((STRAIGHT + DIAGONAL).any { (f, r) -> has(step(square, f, r), KING) }) return true
        // Walks each ray over empty squares and tests only the first occupied one, so any piece in
        // between blocks the attack.
        fun ray(dirs: List<Pair<Int, Int>>, vararg types: PieceType) = dirs.any { (f, r) ->
            var sq = step(square, f, r)
            while (sq != null && board[sq] == null) sq = step(sq, f, r)
            has(sq, *types)
        }
        return ray(STRAIGHT, ROOK, QUEEN) || ray(DIAGONAL, BISHOP, QUEEN)
    }

    fun isInCheck(board: Board, color: PieceColor): Boolean {
        val king = board.kingSquare(color)
        return king >= 0 && isAttacked(board, king, color.opposite)
    }

    fun legalMoves(board: Board): List<Move> =
        pseudoMoves(board).filter { !isInCheck(makeMove(board, it), board.sideToMove) }

    fun legalMovesFrom(board: Board, square: Int): List<Move> = legalMoves(board).filter { it.from == square }

    private fun pseudoMoves(board: Board): List<Move> {
        val us = board.sideToMove
        val moves = ArrayList<Move>()
        for (from in 0..63) {
            val piece = board[from] ?: continue
            if (piece.color != us) continue
            fun add(to: Int?) {
                if (to != null && board[to]?.color != us) moves += Move(from, to)
            }
            fun slide(dirs: List<Pair<Int, Int>>) = dirs.forEach { (f, r) ->
                var to = step(from, f, r)
                while (to != null) {
                    add(to)
                    // A slide adds the first occupied square and then stops. Captures are
                    // therefore included, squares beyond are not, and add skips the square if it
                    // holds a friendly piece.
                    if (board[to] != null) break
                    to = step(to, f, r)
                }
            }
            when (piece.type) {
                PAWN -> {
                    val dir = forward(us)
                    val targets = ArrayList<Int>()
                    val one = step(from, 0, dir)
                    // The double step is only tried once the single step is free, so both squares
                    // must be empty and the pawn must be on its start rank.
                    if (one != null && board[one] == null) {
                        targets += one
                        val startRank = if (us == PieceColor.WHITE) 1 else 6
                        val two = step(from, 0, 2 * dir)
                        if (from / 8 == startRank && two != null && board[two] == null) targets += two
                    }
                    for (df in listOf(-1, 1)) {
                        val to = step(from, df, dir) ?: continue
                        // Diagonal steps are taken only onto an enemy piece or the en passant
                        // square; forward steps never capture.
                        if (board[to]?.color == us.opposite || to == board.enPassant) targets += to
                    }
                    for (to in targets) {
                        // A pawn reaching the last rank yields four moves, one per promotion
                        // piece, and never a plain move.
                        if (to / 8 == 0 || to / 8 == 7) PROMOTIONS.forEach { moves += Move(from, to, it) }
                        else moves += Move(from, to)
                    }
                }
                KNIGHT -> KNIGHT_STEPS.forEach { (f, r) -> add(step(from, f, r)) }
                BISHOP -> slide(DIAGONAL)
                ROOK -> slide(STRAIGHT)
                QUEEN -> slide(STRAIGHT + DIAGONAL)
                KING -> {
                    (STRAIGHT + DIAGONAL).forEach { (f, r) -> add(step(from, f, r)) }
                    castling(board, from).forEach { moves += Move(from, it) }
                }
            }
        }
        return moves
    }

    /**
     * Castling needs the king on the e-file and not in check, a rook with rights on its home
     * square, empty squares in between, and the two squares next to the king unattacked. White
     * kingside (king 4, rook 7) checks squares 5 and 6 and returns 6. Queenside (rook 0) needs 3,
     * 2 and 1 empty, tests only 3 and 2 for attacks, and returns 2.
     */
    private fun castling(board: Board, king: Int): List<Int> {
        val them = board.sideToMove.opposite
        if (king % 8 != 4 || isAttacked(board, king, them)) return emptyList()
        return listOf(king + 3 to listOf(1, 2), king - 4 to listOf(-1, -2, -3)).mapNotNull { (rook, between) ->
            val clear = rook in board.castlingRooks && board[rook] == Piece(ROOK, board.sideToMove) &&
                between.all { board[king + it] == null } &&
                between.take(2).none { isAttacked(board, king + it, them) }
            if (clear) king + between[1] else null
        }
    }

    fun makeMove(board: Board, move: Move): Board {
        val squares = board.squares.toMutableList()
        val piece = squares[move.from]!!
        val capture = squares[move.to] != null
        squares[move.to] = move.promotion?.let { Piece(it, piece.color) } ?: piece
        squares[move.from] = null
        // An en passant capture removes the pawn one rank behind the landing square, from the
        // mover's view: white landing on d6 (43) clears d5 (35).
        if (piece.type == PAWN && move.to == board.enPassant) squares[move.to - 8 * forward(piece.color)] = null
        if (piece.type == KING && abs(move.to - move.from) == 2) {
            // A two-square king move is castling. The rook jumps to the square the king crossed,
            // so e1 to g1 moves the rook from 7 to 5.
            val rook = if (move.to > move.from) move.from + 3 else move.from - 4
            squares[(move.from + move.to) / 2] = squares[rook]
            squares[rook] = null
        }
        // Any move from or to a rook's home square ends that rook's right, whether the rook moved
        // or was captured. A king move also drops every right on its own starting rank.
        var rights = board.castlingRooks - move.from - move.to
        if (piece.type == KING) rights = rights.filterTo(HashSet()) { it / 8 != move.from / 8 }
        // The en passant square is set only after a double pawn step, to the skipped square: e2 to
        // e4 (12 to 28) gives 20. The clock resets on pawn moves and captures.
        return Board(
            squares = squares,
            sideToMove = board.sideToMove.opposite,
            castlingRooks = rights,
            enPassant = if (piece.type == PAWN && abs(move.to - move.from) == 16) (move.from + move.to) / 2 else null,
            halfMoveClock = if (piece.type == PAWN || capture) 0 else board.halfMoveClock + 1,
        )
    }

    /** The status of [board]; [history] holds every position of the game, this one included. */
    fun status(board: Board, history: List<Board> = listOf(board)): GameStatus {
        // Positions are compared with the clock zeroed, because two occurrences of the same
        // position can differ only in it.
        val position = board.copy(halfMoveClock = 0)
        return when {
            legalMoves(board).isEmpty() ->
                if (isInCheck(board, board.sideToMove)) GameStatus.CHECKMATE else GameStatus.STALEMATE
            // 100 half-moves means 50 moves by each side without a pawn move or a capture.
            board.halfMoveClock >= 100 -> GameStatus.DRAW_50_MOVES
            // History includes the current board, so three equal entries mean the position has
            // occurred three times.
            history.count { it.copy(halfMoveClock = 0) == position } >= 3 -> GameStatus.DRAW_REPETITION
            insufficientMaterial(board) -> GameStatus.DRAW_MATERIAL
            else -> GameStatus.ONGOING
        }
    }

    /**
     * Counts every non-king piece, whoever owns it. A lone knight is a draw, and so is any number
     * of bishops all on one square colour, including none, which covers king against king. Square
     * colour is (rank + file) % 2, so c1 (2) gives 0 and f1 (5) gives 1.
     */
    private fun insufficientMaterial(board: Board): Boolean {
        val rest = board.squares.withIndex().filter { it.value != null && it.value!!.type != KING }
        return rest.size == 1 && rest[0].value!!.type == KNIGHT ||
            rest.all { it.value!!.type == BISHOP } && rest.map { (it.index / 8 + it.index % 8) % 2 }.distinct().size <= 1
    }
}

object ChessAi {
    private const val MATE = 100_000
    /**
     * Material values in centipawns; the king scores 0.
     */
    private val VALUES = mapOf(PAWN to 100, KNIGHT to 320, BISHOP to 330, ROOK to 500, QUEEN to 900, KING to 0)

    /**
     * Returns null only when the side to move has no legal moves. Otherwise the first move tried
     * sets alpha, and a later move must score strictly higher to replace it.
     */
    fun bestMove(board: Board, depth: Int = 3): Move? {
        var best: Move? = null
        var alpha = -MATE * 2
        for (move in ordered(board)) {
            // Negamax: the child's score is from the opponent's view, so it is negated. The
            // child's window is (-2·MATE, -alpha), so children only have to show whether they beat
            // the best move so far.
            val score = -search(ChessEngine.makeMove(board, move), depth - 1, -MATE * 2, -alpha)
            if (best == null || score > alpha) {
                alpha = score
                best = move
            }
        }
        return best
    }

    private fun search(board: Board, depth: Int, alphaIn: Int, beta: Int): Int {
        // Leaves are scored statically, so a mate on the last ply counts only as material. A mate
        // found with 2 plies left scores -100002 for the mated side.
        if (depth == 0) return evaluate(board)
        val moves = ordered(board)
        // Quicker mates score higher, so the search prefers them.
        if (moves.isEmpty()) return if (ChessEngine.isInCheck(board, board.sideToMove)) -MATE - depth else 0
        var alpha = alphaIn
        for (move in moves) {
            val score = -search(ChessEngine.makeMove(board, move), depth - 1, -beta, -alpha)
            // Fail-hard cutoff: once a move reaches beta the opponent will avoid this line, so the
            // remaining moves are skipped.
            if (score >= beta) return score
            if (score > alpha) alpha = score
        }
        return alpha
    }

    /** Captures first, so alpha-beta cuts off sooner. */
    private fun ordered(board: Board) = ChessEngine.legalMoves(board).sortedByDescending { board[it.to]?.let { p -> VALUES[p.type] } ?: 0 }

    /**
     * Scores material from the side to move's view, as negamax needs. White up a rook scores +500
     * with white to move and -500 on the same board with black to move.
     */
    private fun evaluate(board: Board) = board.squares.sumOf { p ->
        if (p == null) 0 else VALUES.getValue(p.type) * (if (p.color == board.sideToMove) 1 else -1)
    }
}
