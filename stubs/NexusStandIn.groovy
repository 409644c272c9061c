// Nexus 替身（stand-in），仅供本地运行与测试：只提供插件与 Gradle 调用的请求，文件存于 DIR。
// 用法：groovy stubs/NexusStandIn.groovy PORT DIR [USER PASSWORD]，经由 HTTP 代理（绝对 URL）接收请求
import com.sun.net.httpserver.HttpServer

def root = new File(args[1])
def auth = args.length > 3 ? 'Basic ' + "${args[2]}:${args[3]}".bytes.encodeBase64() : null
def server = HttpServer.create(new InetSocketAddress('127.0.0.1', args[0] as int), 0)
server.createContext('/nexus/') { ex ->
    def path = ex.requestURI.path - '/nexus/', repo = 'content/repositories/', put = ex.requestMethod == 'PUT'
    def code = 404, body = null
    if (put && auth && ex.requestHeaders.getFirst('Authorization') != auth) {
        ex.responseHeaders.add('WWW-Authenticate', 'Basic realm="nexus"')
        code = 401
    } else if (put && path.startsWith(repo)) {
        def f = new File(root, path - repo)
        f.parentFile.mkdirs()
        f.bytes = ex.requestBody.bytes
        code = 201
    } else if (path == 'service/local/artifact/maven/resolve') {
        def q = ex.requestURI.query.split('&').collectEntries { it.split('=', 2) as List }
        // Answers resolve with only a status code and no body, unlike Nexus, whose resolve service
        // returns artifact details.
        code = new File(root, "$q.r/${q.g.replace('.', '/')}/$q.a/$q.v").directory ? 200 : 404
    } else {
        def dirs = path.startsWith(repo) ? [root] : path.startsWith('content/groups/public/') ? root.listFiles() : []
        def f = dirs.collect { new File(it, path - repo - 'content/groups/public/') }.find { it.file }
        if (f) { code = 200; body = f.bytes }
    }
    def send = body && ex.requestMethod != 'HEAD'
    ex.sendResponseHeaders(code, send ? body.length : -1)
    if (send) ex.responseBody.write(body)
    ex.close()
}
server.start()
server
