/*
 * Stand-in for libncui.so, the maker's Network Connect engine, which can't be
 * had here. It signs in to nothing and runs no tunnel: it opens a TCP
 * connection to the gateway's port 443, directly or by CONNECT through the
 * proxy, says so, runs the start script, waits until the far end closes,
 * runs the end script and returns. Written from JavaNC's calls alone.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static const char *chars(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static int dial(const char *host, const char *port)
{
    struct addrinfo hints = { 0 }, *res, *ai;
    int fd = -1;

    hints.ai_socktype = SOCK_STREAM;
    if (host == NULL || getaddrinfo(host, port, &hints, &res) != 0)
        return -1;
    for (ai = res; ai != NULL && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

static void base64(const char *in, char *out)
{
    static const char abc[] =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    size_t i, n = strlen(in);

    for (i = 0; i < n; i += 3) {
        unsigned long v = (unsigned char) in[i] << 16;
        if (i + 1 < n) v |= (unsigned char) in[i + 1] << 8;
        if (i + 2 < n) v |= (unsigned char) in[i + 2];
        *out++ = abc[v >> 18];
        *out++ = abc[(v >> 12) & 63];
        *out++ = i + 1 < n ? abc[(v >> 6) & 63] : '=';
        *out++ = i + 2 < n ? abc[v & 63] : '=';
    }
    *out = '\0';
}

/* asks the proxy on fd for a tunnel to host:443; 0 when it answers 200 */
static int proxyConnect(int fd, const char *host, const char *user,
                        const char *passwd)
{
    char req[2048], cred[512], auth[800] = "", line[512];
    size_t n;
    char c;

    if (user != NULL) {
        snprintf(cred, sizeof cred, "%s:%s", user, passwd ? passwd : "");
        base64(cred, auth + sprintf(auth, "Proxy-Authorization: Basic "));
        strcat(auth, "\r\n");
    }
    n = snprintf(req, sizeof req, "CONNECT %s:443 HTTP/1.1\r\nHost: %s:443\r\n%s\r\n",
                 host, host, auth);
    if (n >= sizeof req || write(fd, req, n) != (ssize_t) n)
        return -1;
    /* the status line, then the headers up to the empty line */
    for (n = 0; read(fd, &c, 1) == 1 && n < sizeof line - 1;) {
        line[n++] = c;
        if (n >= 4 && memcmp(line + n - 4, "\r\n\r\n", 4) == 0)
            break;
    }
    line[n] = '\0';
    printf("Proxy answered: %.*s\n", (int) strcspn(line, "\r\n"), line);
    return strncmp(line, "HTTP/1.", 7) == 0 && strncmp(line + 8, " 200", 4) == 0 ? 0 : -1;
}

static int connectTunnel(const char *host, const char *user, const char *realm,
                         const char *certFile, const char *proxy,
                         const char *proxyPort, const char *proxyUser,
                         const char *proxyPasswd, const char *connectScript,
                         const char *disconnectScript)
{
    FILE *cert = certFile ? fopen(certFile, "r") : NULL;
    char buf[4096];
    int fd;

    if (cert == NULL) {
        printf("Cannot read the certificate file %s\n", certFile ? certFile : "(none)");
        fflush(stdout);
        return 1;
    }
    fclose(cert);
    fd = proxy ? dial(proxy, proxyPort) : dial(host, "443");
    if (fd < 0) {
        printf("Cannot connect to %s\n", proxy ? proxy : host);
        fflush(stdout);
        return 2;
    }
    if (proxy && proxyConnect(fd, host, proxyUser, proxyPasswd) != 0) {
        printf("The proxy %s refused the connection to %s\n", proxy, host);
        fflush(stdout);
        close(fd);
        return 3;
    }
    printf("Connected to %s as %s (realm %s)\n", host, user, realm);
    fflush(stdout);
    if (connectScript)
        system(connectScript);
    while (read(fd, buf, sizeof buf) > 0)
        ;
    close(fd);
    printf("Disconnected from %s\n", host);
    fflush(stdout);
    if (disconnectScript)
        system(disconnectScript);
    return 0;
}

JNIEXPORT jint JNICALL Java_JavaNC_ncuiMain(JNIEnv *env, jobject nc,
        jstring installDir, jstring host, jstring user, jstring passwd,
        jstring realm, jstring certFile, jstring level, jstring levelNcgd,
        jstring proxy, jstring proxyPort, jstring proxyUser,
        jstring proxyPasswd, jstring proxyDomain, jstring connectScript,
        jstring disconnectScript, jstring url)
{
    return connectTunnel(chars(env, host), chars(env, user), chars(env, realm),
                         chars(env, certFile), chars(env, proxy),
                         chars(env, proxyPort), chars(env, proxyUser),
                         chars(env, proxyPasswd), chars(env, connectScript),
                         chars(env, disconnectScript));
}

/* host, user, password, realm and certificate file, one a line */
JNIEXPORT jint JNICALL Java_JavaNC_ncuiMainStdin(JNIEnv *env, jobject nc,
        jstring installDir, jstring level, jstring levelNcgd, jstring proxy,
        jstring proxyPort, jstring proxyUser, jstring proxyPasswd,
        jstring proxyDomain, jstring connectScript, jstring disconnectScript)
{
    char in[5][1024];
    int i;

    for (i = 0; i < 5; i++) {
        if (fgets(in[i], sizeof in[i], stdin) == NULL)
            in[i][0] = '\0';
        in[i][strcspn(in[i], "\r\n")] = '\0';
    }
    return connectTunnel(in[0], in[1], in[3], in[4], chars(env, proxy),
                         chars(env, proxyPort), chars(env, proxyUser),
                         chars(env, proxyPasswd), chars(env, connectScript),
                         chars(env, disconnectScript));
}

JNIEXPORT void JNICALL Java_JavaNC_ncuiAPIUpdateConnectionStatus(JNIEnv *env,
        jobject nc, jint state, jint reason)
{
    jclass cls = (*env)->GetObjectClass(env, nc);

    (*env)->SetIntField(env, nc, (*env)->GetFieldID(env, cls, "tunnelState", "I"), state);
    (*env)->SetIntField(env, nc, (*env)->GetFieldID(env, cls, "disconnectReason", "I"), reason);
}
