package privabex.engine.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.MimeTypes;

import privabex.engine.client.config.GameConstants;
import privabex.engine.client.domain.message.command.Request;
import privabex.engine.client.domain.message.command.Response;

/**
 * Part of the stand-in for the game server: the HTTP side. A command (the client's Jackson wrapper
 * array naming a domain.message.command request) is answered with its response, written with the
 * client's own mapper; a raw request (a plain JSON object: the version check, the property
 * requests) with an empty reply, which the client reads as compatible, or, when the setting
 * privabex.serverClientRevision names a revision above the client's, with that revision.
 */
class CommandServlet extends HttpServlet {
    private final ObjectMapper mapper;
    private final StandInState state;

    CommandServlet(ObjectMapper mapper, StandInState state) {
        this.mapper = mapper;
        this.state = state;
    }

    @Override
    protected void doPost(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws IOException {
        String body = new String(httpRequest.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        String reply;
        try {
            long wanted = Long.parseLong(StandInServer.setting("privabex.serverClientRevision", "0"));
            if (body.startsWith("[")) {
                Request request = mapper.readValue(body, Request.class);
                Response response = state.answer(request);
                // every answer tells the newest client revision, as the version check does
                StandInState.set(response, "latestClientRevision", wanted);
                reply = mapper.writer().writeValueAsString(response);
            } else {
                reply = wanted > GameConstants.CLIENT_REVISION ? "#clientRevision=" + wanted : "";
                System.out.println("Raw request (version check or property request): " + (reply.isEmpty() ? "compatible" : "asks for revision " + wanted));
            }
        } catch (Exception e) {
            System.out.println("Request not answered (HTTP 500): " + (body.startsWith("[") ? body : "raw request"));
            e.printStackTrace(System.out);
            httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e));
            return;
        }
        httpResponse.setContentType(MimeTypes.Type.APPLICATION_JSON_UTF_8.asString());
        httpResponse.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
    }
}
