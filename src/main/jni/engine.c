/*
 * libengine: PocketM's Makruk engine behind MainActivity's native methods.
 * Square = row * 8 + column, square 0 at the top left; White (side 1) moves up, Black (side 0) down.
 * Piece codes: 0 empty, Black 1-7, White 8-14; in each colour +0 Bia, +1 Met, +2 Khon, +3 Ma,
 * +4 Ruea, +5 Khun, +6 Bia Ngai. A move is from | to << 6 | piece << 12 | captured << 16.
 * One game at a time: the state is global. The search works on its own copy of the board.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) Java_th_co_fenmeren_pocketm_MainActivity_##name
enum { BIA, MET, KHON, MA, RUEA, KHUN, NGAI };
enum { NONE, INCHECK, DRAW, WHITEWIN, BLACKWIN };
#define MATE 100000
#define MAXMOVES 128
#define HASHSIZE (1 << 18)
#define MAXBOOK 64
#define MAXBOOKLEN 40

static int board[64], wtm = 1, state = NONE;
static int sb[64];                      /* the search's board */
static uint64_t zobrist[64][15], zside;
typedef struct { uint64_t key; int move, score, depth, flag; } Entry;
static Entry *hash;
static short book[MAXBOOK][MAXBOOKLEN];
static int bookLen[MAXBOOK], bookCount, line[1000], lineLen;
static const int value[7] = { 100, 200, 250, 300, 500, 0, 200 };

static int sideOf(int p) { return p >= 8; }
static int kindOf(int p) { return (p - 1) % 7; }
static int baseOf(int side) { return side ? 8 : 1; }
static int encode(int *b, int from, int to) { return from | to << 6 | b[from] << 12 | b[to] << 16; }

static int add(int *b, int side, int from, int r, int c, int *list, int n, int quietOk, int takeOk)
{
	if (r < 0 || r > 7 || c < 0 || c > 7) return n;
	int t = b[r * 8 + c];
	if ((t == 0 && quietOk) || (t != 0 && sideOf(t) != side && takeOk))
		list[n++] = encode(b, from, r * 8 + c);
	return n;
}

/* The moves of side by the movement rules, its own Khun's safety not asked. */
static int gen(int *b, int side, int *list)
{
	static const int kn[8][2] = { {-2,-1},{-2,1},{-1,-2},{-1,2},{1,-2},{1,2},{2,-1},{2,1} };
	int n = 0, fwd = side ? -1 : 1;
	for (int sq = 0; sq < 64; sq++) {
		int p = b[sq];
		if (p == 0 || sideOf(p) != side) continue;
		int r = sq / 8, c = sq % 8, k = kindOf(p);
		switch (k) {
		case BIA:
			n = add(b, side, sq, r + fwd, c, list, n, 1, 0);
			n = add(b, side, sq, r + fwd, c - 1, list, n, 0, 1);
			n = add(b, side, sq, r + fwd, c + 1, list, n, 0, 1);
			break;
		case KHON:
			n = add(b, side, sq, r + fwd, c, list, n, 1, 1);
			/* fall through: the diagonals */
		case MET: case NGAI:
			for (int dr = -1; dr <= 1; dr += 2)
				for (int dc = -1; dc <= 1; dc += 2)
					n = add(b, side, sq, r + dr, c + dc, list, n, 1, 1);
			break;
		case MA:
			for (int i = 0; i < 8; i++)
				n = add(b, side, sq, r + kn[i][0], c + kn[i][1], list, n, 1, 1);
			break;
		case KHUN:
			for (int dr = -1; dr <= 1; dr++)
				for (int dc = -1; dc <= 1; dc++)
					if (dr || dc) n = add(b, side, sq, r + dr, c + dc, list, n, 1, 1);
			break;
		case RUEA:
			for (int d = 0; d < 4; d++) {
				int dr = d == 0 ? -1 : d == 1 ? 1 : 0, dc = d == 2 ? -1 : d == 3 ? 1 : 0;
				for (int rr = r + dr, cc = c + dc; rr >= 0 && rr < 8 && cc >= 0 && cc < 8; rr += dr, cc += dc) {
					n = add(b, side, sq, rr, cc, list, n, 1, 1);
					if (b[rr * 8 + cc]) break;
				}
			}
			break;
		}
	}
	return n;
}

static void doMove(int *b, int m)
{
	int from = m & 63, to = (m >> 6) & 63, p = (m >> 12) & 15;
	b[from] = 0;
	b[to] = p;
	if (kindOf(p) == BIA && to / 8 == (sideOf(p) ? 2 : 5))
		b[to] = baseOf(sideOf(p)) + NGAI;
}

static void undoMove(int *b, int m)
{
	b[m & 63] = (m >> 12) & 15;
	b[(m >> 6) & 63] = (m >> 16) & 15;
}

static int inCheck(int *b, int side)
{
	int list[MAXMOVES], king = baseOf(side) + KHUN, n = gen(b, !side, list);
	for (int i = 0; i < n; i++)
		if (b[(list[i] >> 6) & 63] == king) return 1;
	return 0;
}

/* side's moves that do not leave its Khun attacked */
static int legal(int *b, int side, int *list)
{
	int all[MAXMOVES], n = gen(b, side, all), k = 0;
	for (int i = 0; i < n; i++) {
		doMove(b, all[i]);
		if (!inCheck(b, side)) list[k++] = all[i];
		undoMove(b, all[i]);
	}
	return k;
}

/* The state of side, to move on board: the other side wins on mate. */
static int stateFor(int *b, int side)
{
	int list[MAXMOVES], check = inCheck(b, side);
	if (legal(b, side, list) == 0)
		return check ? (side ? BLACKWIN : WHITEWIN) : DRAW;
	return check ? INCHECK : NONE;
}

static uint64_t key(int *b, int side)
{
	uint64_t k = side ? zside : 0;
	for (int i = 0; i < 64; i++)
		if (b[i]) k ^= zobrist[i][b[i]];
	return k;
}

static int evaluate(int *b, int side)
{
	int score = 0;
	for (int sq = 0; sq < 64; sq++) {
		int p = b[sq];
		if (!p) continue;
		int r = sq / 8, c = sq % 8, k = kindOf(p), s = value[k];
		if (k == BIA) s += 8 * (sideOf(p) ? 5 - r : r - 2);
		if (k != RUEA && k != KHUN) s += 6 - 2 * (abs(2 * r - 7) + abs(2 * c - 7)) / 4;
		score += sideOf(p) == side ? s : -s;
	}
	return score;
}

static void order(int *list, int n, int best)
{
	int rank[MAXMOVES];
	for (int i = 0; i < n; i++)
		rank[i] = list[i] == best ? 1 << 20 : ((list[i] >> 16) & 15 ? 1000 + value[kindOf((list[i] >> 16) & 15)] : 0);
	for (int i = 0; i < n; i++)
		for (int j = i + 1; j < n; j++)
			if (rank[j] > rank[i]) {
				int t = rank[i]; rank[i] = rank[j]; rank[j] = t;
				t = list[i]; list[i] = list[j]; list[j] = t;
			}
}

static int search(int side, int depth, int alpha, int beta, int ply, int *bestMove)
{
	int list[MAXMOVES], n = legal(sb, side, list), best = -MATE - 1, bestM = 0, a0 = alpha;
	if (n == 0) return inCheck(sb, side) ? -(MATE - ply) : 0;
	if (depth <= 0) return evaluate(sb, side);
	uint64_t k = key(sb, side);
	Entry *e = &hash[k & (HASHSIZE - 1)];
	if (e->key == k) {
		int s = e->score > MATE - 1000 ? e->score - ply : e->score < -MATE + 1000 ? e->score + ply : e->score;
		if (ply > 0 && e->depth >= depth &&
		    (e->flag == 0 || (e->flag == 1 && s >= beta) || (e->flag == -1 && s <= alpha)))
			return s;
		bestM = e->move;
	}
	order(list, n, bestM);
	for (int i = 0; i < n; i++) {
		doMove(sb, list[i]);
		int s = -search(!side, depth - 1, -beta, -alpha, ply + 1, NULL);
		undoMove(sb, list[i]);
		if (s > best) { best = s; bestM = list[i]; }
		if (s > alpha) alpha = s;
		if (alpha >= beta) break;
	}
	e->key = k;
	e->move = bestM;
	e->depth = depth;
	e->flag = best >= beta ? 1 : best <= a0 ? -1 : 0;
	e->score = best > MATE - 1000 ? best + ply : best < -MATE + 1000 ? best - ply : best;
	if (bestMove) *bestMove = bestM;
	return best;
}

/* A next move of the book lines that the played line begins, legal here; else 0. */
static int bookMove(int *list, int n)
{
	int next[MAXBOOK], k = 0;
	for (int i = 0; i < bookCount; i++) {
		if (bookLen[i] <= lineLen) continue;
		int j = 0;
		while (j < lineLen && book[i][j] == (line[j] & 0xfff)) j++;
		if (j == lineLen) next[k++] = book[i][lineLen];
	}
	if (k == 0) return 0;
	int pick = next[rand() % k];
	for (int i = 0; i < n; i++)
		if ((list[i] & 0xfff) == pick) return list[i];
	return 0;
}

JNIEXPORT void JNICALL FN(clearHash)(JNIEnv *env, jobject obj)
{
	memset(hash, 0, sizeof(Entry) * HASHSIZE);
}

JNIEXPORT jint JNICALL FN(findBestMove)(JNIEnv *env, jobject obj, jint depth)
{
	int list[MAXMOVES], n = legal(board, wtm, list), best = 0;
	if (n == 0) {
		state = stateFor(board, wtm);
		return 0;
	}
	if ((best = bookMove(list, n)) != 0) return best;
	memcpy(sb, board, sizeof sb);
	for (int d = 1; d <= depth; d++)
		search(wtm, d, -MATE - 1, MATE + 1, 0, &best);
	return best;
}

JNIEXPORT void JNICALL FN(initChessEngine)(JNIEnv *env, jobject obj)
{
	uint64_t s = 0x9E3779B97F4A7C15ULL;
	for (int i = 0; i < 64 * 15 + 1; i++) {
		s ^= s << 13; s ^= s >> 7; s ^= s << 17;
		if (i < 64 * 15) zobrist[i / 15][i % 15] = s; else zside = s;
	}
	if (!hash) hash = malloc(sizeof(Entry) * HASHSIZE);
	FN(clearHash)(env, obj);
}

JNIEXPORT void JNICALL FN(initBoard)(JNIEnv *env, jobject obj)
{
	static const int black[8] = { RUEA, MA, KHON, MET, KHUN, KHON, MA, RUEA };
	static const int white[8] = { RUEA, MA, KHON, KHUN, MET, KHON, MA, RUEA };
	memset(board, 0, sizeof board);
	for (int c = 0; c < 8; c++) {
		board[c] = 1 + black[c];
		board[16 + c] = 1 + BIA;
		board[40 + c] = 8 + BIA;
		board[56 + c] = 8 + white[c];
	}
	wtm = 1;
	state = NONE;
}

JNIEXPORT jint JNICALL FN(pieceOnBoard)(JNIEnv *env, jobject obj, jint pos)
{
	return pos < 0 || pos > 63 ? 0 : board[pos];
}

JNIEXPORT void JNICALL FN(setTreeWTM)(JNIEnv *env, jobject obj, jint side) { wtm = side; }
JNIEXPORT jint JNICALL FN(treeWTM)(JNIEnv *env, jobject obj) { return wtm; }
JNIEXPORT jint JNICALL FN(treeState)(JNIEnv *env, jobject obj) { return state; }
JNIEXPORT jint JNICALL FN(isInCheck)(JNIEnv *env, jobject obj, jint side) { return inCheck(board, side); }

JNIEXPORT jint JNICALL FN(isLegalMove)(JNIEnv *env, jobject obj, jint move, jint side)
{
	int list[MAXMOVES], n = gen(board, side, list);
	for (int i = 0; i < n; i++)
		if (list[i] == move) return 1;
	return 0;
}

JNIEXPORT void JNICALL FN(makeMove)(JNIEnv *env, jobject obj, jint move, jint side)
{
	doMove(board, move);
	state = stateFor(board, !side);
}

JNIEXPORT void JNICALL FN(unMakeMove)(JNIEnv *env, jobject obj, jint move, jint side)
{
	undoMove(board, move);
	state = NONE;
}

JNIEXPORT jstring JNICALL FN(moveToString)(JNIEnv *env, jobject obj, jint move)
{
	int from = move & 63, to = (move >> 6) & 63;
	char s[5] = { 'a' + from % 8, '8' - from / 8, 'a' + to % 8, '8' - to / 8, 0 };
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL FN(stringFromJNI)(JNIEnv *env, jobject obj)
{
	return (*env)->NewStringUTF(env, "PocketM Makruk engine");
}

JNIEXPORT void JNICALL FN(bookInit)(JNIEnv *env, jobject obj) { bookCount = 0; lineLen = 0; }
JNIEXPORT void JNICALL FN(bookReset)(JNIEnv *env, jobject obj) { lineLen = 0; }
JNIEXPORT void JNICALL FN(bookMakeMove)(JNIEnv *env, jobject obj, jint move) { if (lineLen < 1000) line[lineLen++] = move; }
JNIEXPORT void JNICALL FN(bookUnmakeMove)(JNIEnv *env, jobject obj) { if (lineLen > 0) lineLen--; }

/* The book: text, one line of moves ("c3c4 f6f5 ...") a line, from the start position. */
JNIEXPORT jint JNICALL FN(loadBook)(JNIEnv *env, jobject obj, jobject fdObj, jlong offset, jlong length)
{
	jclass cls = (*env)->GetObjectClass(env, fdObj);
	jfieldID id = (*env)->GetFieldID(env, cls, "descriptor", "I");
	if (id == NULL) {
		(*env)->ExceptionClear(env);
		id = (*env)->GetFieldID(env, cls, "fd", "I");
		if (id == NULL) { (*env)->ExceptionClear(env); return -1; }
	}
	int fd = (*env)->GetIntField(env, fdObj, id);
	char *text = malloc(length + 1);
	if (!text || pread(fd, text, length, offset) != length) { free(text); return -1; }
	text[length] = 0;
	for (char *p = text; *p && bookCount < MAXBOOK; ) {
		int n = 0;
		while (*p && *p != '\n') {
			if (p[0] >= 'a' && p[0] <= 'h' && p[1] >= '1' && p[1] <= '8' &&
			    p[2] >= 'a' && p[2] <= 'h' && p[3] >= '1' && p[3] <= '8' && n < MAXBOOKLEN) {
				book[bookCount][n++] = (p[0] - 'a' + ('8' - p[1]) * 8) | (p[2] - 'a' + ('8' - p[3]) * 8) << 6;
				p += 4;
			} else p++;
		}
		if (*p) p++;
		if (n > 0) bookLen[bookCount++] = n;
	}
	free(text);
	return bookCount;
}
